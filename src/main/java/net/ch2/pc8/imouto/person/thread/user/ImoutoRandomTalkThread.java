/*
 * Speaks a randomly chosen message at a fixed interval, but only while the current character's
 * status says it can respond. Messages come from Groovy scripts. random.groovy in the mediator's
 * directory is read as UTF-8 and parsed once at the start of run; it may define getSpan to replace
 * the default interval of 180 seconds. Whenever a message is due, that script is run again and its
 * results, plus those of an optional random.groovy one directory up, become candidate groups of
 * AbstractSoliloquy. One group is picked at random.
 */
package net.ch2.pc8.imouto.person.thread.user;

import groovy.lang.GroovyShell;
import groovy.lang.MissingMethodException;
import groovy.lang.Script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.soliloquy.AbstractSoliloquy;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Debugger;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * ランダムメッセージ
 */
public class ImoutoRandomTalkThread extends ImoutoTalkThreadBase {

    // 最後に話しかけた時間
    private long lastTalkTimeThis;
    // 話しかける頻度（秒）
    private int span;

    private GroovyShell shell;
    private Script randomScript;

    public ImoutoRandomTalkThread(Mediator mediator) {
        super(mediator);
        // Lowest thread priority, so this background chatter yields to other threads when the CPU
        // is contended.
        super.setPriority(Thread.MIN_PRIORITY);
        super.setName("ランダムトーク");

        startMessage = "おにーちゃんとおしゃべりしたいなー...";
        endMessage = "おしゃべりやめるよ...";
        span = 180;

    }

    @Override
    public void run() {
        Debugger.debug("スレッド" + this.getName() + "開始...");

        // getRandomTalkMessage reuses this shell for the parent-directory script, so it has to be
        // created before the talk loop starts.
        shell = new GroovyShell();
        try {
            File file = new File(mediator.getImoutoDirectoryName() + "/random.groovy");
            FileInputStream fis = new FileInputStream(file);
            // Reading through a UTF-8 reader and parsing the text, rather than passing the File,
            // fixes the script's encoding regardless of the platform default.
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            br.close();
            randomScript = shell.parse(sb.toString());

            // Reached only after a successful parse; a script without getSpan throws
            // MissingMethodException, which is ignored and leaves 180.
            span = ((Integer) randomScript.invokeMethod("getSpan", new Object[0])).intValue();
        } catch (MissingMethodException e) {
            // do nothing.
        } catch (CompilationFailedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Debugger.debug(span);

        // 永久に
        lastTalkTimeThis = System.currentTimeMillis();
        try {
            while (true) {
                long now = System.currentTimeMillis();
                // While the character cannot respond nothing is spoken, and the timestamp is not
                // reset, so an overdue message goes out on the first poll after responses are
                // possible again.
                if (mediator.getNowImouto().getStatus().canResponse()) {
                    // span is in seconds: with 180, more than 180000 ms must pass since the last
                    // message.
                    if (now - lastTalkTimeThis > span * 1000) {
                        noWaitTalk(getRandomTalkMessage());
                        lastTalkTimeThis = System.currentTimeMillis();
                    }
                }
                sleep(1000);
            }
        } catch (InterruptedException e) {
            Debugger.debug("スレッド" + this.getName() + "が終了します...");
            return;
        }
    }

    private AbstractSoliloquy[] getRandomTalkMessage() {
        ArrayList<AbstractSoliloquy[]> result = new ArrayList<AbstractSoliloquy[]>();
        ArrayList buf;
        ArrayList buf2;

        try {
            // The script is run on every call, not once, so the candidate list is rebuilt for each
            // message.
            buf = (ArrayList) randomScript.run();

            // A second random.groovy in the parent directory, when there is one, is read and parsed
            // on every call, and its entries are appended after the first script's.
            File file = new File(mediator.getImoutoDirectoryName() + "/../random.groovy");
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                Script s = shell.parse(sb.toString());
                buf2 = (ArrayList) s.run();

                buf.addAll(buf2);
            }

            for (int i = 0; i < buf.size(); i++) {
                // Each element becomes one candidate group: a nested list such as [a, b] becomes
                // the array {a, b}, a lone AbstractSoliloquy becomes a one-element array, and
                // elements of any other kind are ignored.
                if (buf.get(i) instanceof ArrayList) {
                    ArrayList<AbstractSoliloquy> recorde = (ArrayList<AbstractSoliloquy>) buf.get(i);
                    AbstractSoliloquy[] recordeArray = new AbstractSoliloquy[recorde.size()];
                    for (int j = 0; j < recorde.size(); j++) {
                        // Element j of the list lands at index j, so a group keeps the order the
                        // script gave it.
                        recordeArray[j] = recorde.toArray(new AbstractSoliloquy[0])[j];
                    }
                    result.add(recordeArray);
                } else if (buf.get(i) instanceof AbstractSoliloquy) {
                    result.add(new AbstractSoliloquy[]{(AbstractSoliloquy) buf.get(i)});
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CompilationFailedException e) {
            e.printStackTrace();
        }

        // Math.random() is in [0, 1), so scaling by size and truncating gives an index from 0 to
        // size-1; with 4 groups, 0.9 gives 3. Each group has the same chance whatever its length.
        return result.get((int) (Math.random() * result.size()));
    }

}
