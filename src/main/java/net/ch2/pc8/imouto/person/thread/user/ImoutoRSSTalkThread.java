/*
 * Speaks news headlines with their links, one at a time and at most once per interval. The feed
 * URLs come from rss.groovy in the mediator's directory: running the script yields the URLs, and a
 * getSpan method, if it has one, replaces the default interval of 600 seconds. run parses the
 * script once and reads the span and URLs once. It then loops until interrupted, loading every
 * feed, shuffling all items together and walking through them before fetching again.
 */
package net.ch2.pc8.imouto.person.thread.user;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RSS;

import groovy.lang.GroovyShell;
import groovy.lang.MissingMethodException;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Debugger;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * RSSを受け取って表示する
 */
public class ImoutoRSSTalkThread extends ImoutoTalkThreadBase {
    // 最後に話しかけた時間
    private long lastTalkTimeThis;
    // 話しかける頻度（秒）
    private int span;

    private GroovyShell shell;
    private Script script;

    public ImoutoRSSTalkThread(Mediator mediator) {
        super(mediator);
        super.setName("RSSリーダー");

        startMessage = "インターネットで見たニュースをおにーちゃんに知らせてあげるよ。";
        endMessage = "ニュース読むのをやめるよ...";
        span = 600;

        shell = new GroovyShell();
    }

    private void configSpan() {
        try {
            // getSpan must return an Integer; a script without it throws MissingMethodException,
            // which is swallowed, so the constructor's 600 stays.
            span = ((Integer) script.invokeMethod("getSpan", new Object[0])).intValue();
        } catch (MissingMethodException e) {
            // do nothing.
        }
        Debugger.debug(span);
    }

    private String[] createRSSURLs() {
        // The script's return value is cast to a list of strings, so rss.groovy must evaluate to
        // such a list.
        ArrayList<String> newsList = (ArrayList<String>) script.run();
        Debugger.debug(newsList);

        return newsList.toArray(new String[0]);
    }

    private Resource[] getResources(String[] rssURLs) {
        ArrayList<Resource> resourceList = new ArrayList<Resource>();
        for (int i = 0; i < rssURLs.length; i++) {
            // Each URL gets its own Jena model, and only subjects typed rss:item are kept, so
            // channel-level resources are not spoken.
            Model model = FileManager.get().loadModel(rssURLs[i]);
            ResIterator resIterator = model.listSubjectsWithProperty(RDF.type, RSS.item);
            while (resIterator.hasNext()) {
                resourceList.add(resIterator.nextResource());
            }
        }
        // Shuffling the combined list mixes items from all feeds, so each fetch is spoken in a
        // fresh random order.
        Collections.shuffle(resourceList);

        return resourceList.toArray(new Resource[0]);
    }

    @Override
    public void run() {
        Debugger.debug("スレッド" + this.getName() + "開始...");

        try {
            script = shell.parse(new File(mediator.getImoutoDirectoryName() + "/rss.groovy"));
        } catch (CompilationFailedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Starting the timestamp at now delays the first headline by a full span rather than
            // speaking at once.
            lastTalkTimeThis = System.currentTimeMillis();
            configSpan();
            String[] rssURLs = createRSSURLs();

            while (true) {
                Resource[] resources = getResources(rssURLs);
                // 記事がなければspan秒待ってから読み直す
                if (resources.length == 0) {
                    // After this wait the inner loop has nothing to walk, so the feeds are fetched
                    // again.
                    sleep(span * 1000);
                }

                // 話しかけたときだけ次の記事へ進む
                int i = 0;
                while (i < resources.length) {
                    long now = System.currentTimeMillis();
                    // span is in seconds, so with 600 a headline is spoken only once more than
                    // 600000 ms have passed. Until then the loop re-polls each second without
                    // advancing i, so every item of one fetch is eventually spoken before the
                    // feeds are reloaded.
                    if (now - lastTalkTimeThis > span * 1000) {
                        Statement title = resources[i].getProperty(RSS.title);
                        Statement link = resources[i].getProperty(RSS.link);
                        noWaitTalk("0000", "ねぇねぇ、" + title.getString() + " だって。\n" + link.getString());
                        lastTalkTimeThis = System.currentTimeMillis();
                        i++;
                    }
                    sleep(1000);
                }
            }
        } catch (InterruptedException e) {
            Debugger.debug("スレッド" + this.getName() + "が終了します...");
            return;
        }
    }
}
