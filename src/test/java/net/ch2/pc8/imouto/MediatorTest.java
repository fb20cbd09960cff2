/*
 * Runs the real Mediator on its own UI thread and drives it like a user: typing into the talk
 * window, clicking menu items, and checking the words buffer. Before each test the config starts
 * no user threads and the schedule keeps her awake. Tests write scripts and feeds into the working
 * directory. Every widget access goes through syncExec or asyncExec, waitFor polls the buffer for
 * about ten seconds, and tearDown exits a still-running Mediator and joins its thread.
 */
package net.ch2.pc8.imouto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.ch2.pc8.imouto.person.thread.user.ImoutoRSSTalkThread;
import net.ch2.pc8.imouto.person.thread.user.ImoutoRandomTalkThread;
import net.ch2.pc8.imouto.util.Constant;
import net.ch2.pc8.imouto.util.MyUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 本物のMediatorをXvfbの上で動かすテスト。作業ディレクトリは target/run。
 */
public class MediatorTest {
    /**
     * Relative to the working directory; the trailing "/" lets file names be appended directly.
     */
    private static final String IMOUTO_DIRECTORY = "imouto/default/";

    /**
     * Assigned on uiThread inside start(), and read by the test thread only after start() returns.
     */
    private Mediator mediator;
    private Thread uiThread;

    @Before
    public void setUp() throws IOException {
        // An empty list, so user threads start at launch only in tests that set STARTING_THREADS.
        startingThreads("");
        // 6時間後に寝て12時間後に起きる
        schedule(6, 12);
    }

    @After
    public void tearDown() throws InterruptedException {
        // A test that already exited leaves uiThread dead. exit must run on the UI thread, so it
        // goes through syncExec.
        if (uiThread.isAlive()) {
            mediator.display.syncExec(() -> mediator.exit());
        }
        uiThread.join(10000);
    }

    @Test
    public void repliesToWhatTheUserTypes() throws Exception {
        start();
        type("やあ");
        // The expected strings are regexes that waitFor matches anywhere in words.
        waitFor("イモート：こんにちは、おにーちゃん。\n");
        type("おい");
        waitFor("イモート：なによー。\n");
        type("今何時？");
        // The dots are escaped because they are regex metacharacters; the time accepts one or two
        // digits, for example 9時5分.
        waitFor("イモート：えーと\\.\\.\\.\\d{1,2}時\\d{1,2}分だよ～。\n");
        type("ねえねえ");
        waitFor("イモート：きづいたよー。\n");

        String before = sync(() -> mediator.words.toString());
        // Empty input still presses Enter. After 1.5 s the buffer must equal the snapshot and the
        // UI thread must be alive.
        type("");
        Thread.sleep(1500);
        assertEquals(before, sync(() -> mediator.words.toString()));
        assertTrue(uiThread.isAlive());
    }

    @Test
    public void goodbyeSavesWindowPositionsAndExits() throws Exception {
        start();
        mediator.display.syncExec(() -> {
            mediator.imoutoShell.setLocation(123, 45);
            // talkShell is set by openTalkShell inside the same UI block, so it is non-null for
            // setLocation.
            mediator.openTalkShell();
            mediator.talkShell.setLocation(321, 54);
        });
        type("ばいばい");
        waitFor("イモート：ばいばーい！\n");
        // The test expects this reply to end the program, so after the join the positions must be
        // in the stored file.
        uiThread.join(10000);
        assertFalse(uiThread.isAlive());

        // Reads the file written by exit, not the in-memory config.
        Properties config = MyUtil.loadProperties(Constant.FILE_CONFIG);
        assertEquals("123", config.getProperty(Constant.IMOUTO_SHELL_X_POSITION));
        assertEquals("45", config.getProperty(Constant.IMOUTO_SHELL_Y_POSITION));
        assertEquals("321", config.getProperty(Constant.TALK_SHELL_X_POSITION));
        assertEquals("54", config.getProperty(Constant.TALK_SHELL_Y_POSITION));

        // A second start() checks that the stored positions are applied; tearDown then exits this
        // new Mediator.
        start();
        assertEquals(new Point(123, 45), sync(() -> mediator.imoutoShell.getLocation()));
        mediator.display.syncExec(() -> mediator.openTalkShell());
        assertEquals(new Point(321, 54), sync(() -> mediator.talkShell.getLocation()));
    }

    @Test
    public void talkShellClosesAboutTwentySecondsAfterSheSpoke() throws Exception {
        start();
        type("やあ");
        waitFor("こんにちは、おにーちゃん。");
        long spoke = System.currentTimeMillis();
        while (sync(() -> !mediator.talkShell.isDisposed())) {
            // Polls every 200 ms and fails if the window is still open after 25 s; with the later
            // check for more than 15 s, this brackets about 20 s.
            assertTrue(System.currentTimeMillis() - spoke < 25000);
            Thread.sleep(200);
        }
        assertTrue(System.currentTimeMillis() - spoke > 15000);
    }

    @Test
    public void talkIsDroppedWhileSheSleeps() throws Exception {
        // The sleep time was one hour ago and the wake time is one hour ahead. Because the stored
        // wake time is in the future, Imouto keeps this schedule and she starts asleep.
        schedule(-1, 1);
        start();
        waitFor("イモート：ふゎぁ...\n");
        type("やあ");
        // A fixed wait, because the absence of a reply can only be checked after time passes.
        Thread.sleep(3000);
        assertFalse(sync(() -> mediator.words.toString()).contains("こんにちは"));
    }

    @Test
    public void menuStartsAndStopsTheRSSReader() throws Exception {
        // A minimal RSS 1.0 feed with one item, read from a local file.
        write("feed.rdf", "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
                + " xmlns='http://purl.org/rss/1.0/'>"
                + "<item rdf:about='http://localhost/a'><title>記事A</title><link>http://localhost/a</link></item>"
                + "</rdf:RDF>");
        // The script is written before start(); its getSpan returns 0, and its result lists the
        // feed path.
        write(IMOUTO_DIRECTORY + "rss.groovy", "def getSpan() { 0 }\n[\"feed.rdf\"]\n");
        start();
        List<String> names = new ArrayList<String>();
        // The items and each getText are read on the UI thread, because widgets may only be
        // touched there.
        MenuItem[] items = sync(() -> mediator.menu.getItems());
        for (MenuItem item : items) {
            names.add(sync(() -> item.getText()));
        }
        // Sorted because the menu order follows the class listing; the separator contributes the
        // empty text.
        names.sort(null);
        assertEquals(Arrays.asList("", "O'Clock通知", "RSSリーダー", "ランダムトーク", "終了"), names);

        MenuItem item = itemOf(ImoutoRSSTalkThread.class);
        select(item, true);
        waitFor("イモート：インターネットで見たニュースをおにーちゃんに知らせてあげるよ。\n");
        waitFor("イモート：ねぇねぇ、記事A だって。\nhttp://localhost/a\n");
        // Read only after the start message appeared, so switchThread has already replaced the
        // placeholder with the running instance.
        Thread thread = sync(() -> (Thread) item.getData());
        select(item, false);
        waitFor("イモート：ニュース読むのをやめるよ...\n");
        thread.join(5000);
        assertFalse(thread.isAlive());

        // The last item is exit, added after the separator; its listener ignores the selection
        // value.
        select(items[items.length - 1], false);
        uiThread.join(10000);
        assertFalse(uiThread.isAlive());
    }

    @Test
    public void rssReaderWaitsWhenTheFeedsHaveNoItems() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 picks a free port; the handler counts fetches and returns a feed with no items.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/empty.rdf", exchange -> {
            fetches.incrementAndGet();
            byte[] body = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'/>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            write(IMOUTO_DIRECTORY + "rss.groovy", "def getSpan() { 60 }\n[\"http://localhost:"
                    + server.getAddress().getPort() + "/empty.rdf\"]\n");
            start();
            MenuItem item = itemOf(ImoutoRSSTalkThread.class);
            select(item, true);
            waitFor("イモート：インターネットで見たニュースをおにーちゃんに知らせてあげるよ。\n");
            Thread.sleep(3000);
            // With getSpan 60, exactly one fetch is expected within the 3 s wait.
            assertEquals(1, fetches.get());
            Thread thread = sync(() -> (Thread) item.getData());
            select(item, false);
            thread.join(5000);
            assertFalse(thread.isAlive());
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void startingThreadTalksFromTheRandomScripts() throws Exception {
        // The single script entry is a list: a line with face 0006, a 100 ms Silence, and a second
        // line. The waitFor below expects both lines joined after a single name prefix.
        write(IMOUTO_DIRECTORY + "random.groovy", "import net.ch2.pc8.imouto.person.soliloquy.*\n"
                + "def getSpan() { 1 }\n"
                + "[[new Soliloquy(\"0006\", \"あのね\"), new Silence(100), new Soliloquy(\"0000\", \"...なんでもない\")]]\n");
        // どの妹も喋るランダムトークはなくてもよい
        new File("imouto/random.groovy").delete();
        // Names the random talk thread in STARTING_THREADS, so the constructor's loop checks and
        // starts it.
        startingThreads(ImoutoRandomTalkThread.class.getName());
        start();
        // The item must already be checked by the constructor, without a click.
        assertTrue(sync(() -> itemOf(ImoutoRandomTalkThread.class).getSelection()));
        waitFor("イモート：おにーちゃんとおしゃべりしたいなー...\n");
        waitFor("イモート：あのね...なんでもない\n");
    }

    private void start() throws InterruptedException {
        // The Mediator must be created on uiThread, because the Display binds to its creating
        // thread and run() follows there. The latch is released in finally, so start() returns
        // even if the constructor throws.
        CountDownLatch started = new CountDownLatch(1);
        uiThread = new Thread(() -> {
            try {
                mediator = new Mediator();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                started.countDown();
            }
            mediator.run();
        });
        uiThread.start();
        started.await();
    }

    private <T> T sync(Supplier<T> supplier) {
        AtomicReference<T> result = new AtomicReference<T>();
        // syncExec blocks until the supplier has run on the UI thread, so the reference is set
        // before get().
        mediator.display.syncExec(() -> result.set(supplier.get()));
        return result.get();
    }

    /**
     * トークウィンドウに一行打ち込んでEnterを押す。
     */
    private void type(String line) {
        mediator.display.syncExec(() -> {
            // Opens the talk window first, because inputText exists only while it is open;
            // DefaultSelection is the event that Enter fires on a single-line Text.
            mediator.openTalkShell();
            mediator.inputText.setText(line);
            mediator.inputText.notifyListeners(SWT.DefaultSelection, new Event());
        });
    }

    private MenuItem itemOf(Class<?> threadClass) {
        return sync(() -> {
            for (MenuItem item : mediator.menu.getItems()) {
                // Matches by the item's data rather than its text, and returns null when no item
                // holds such an instance.
                if (threadClass.isInstance(item.getData())) {
                    return item;
                }
            }
            return null;
        });
    }

    private void select(MenuItem item, boolean selection) {
        // Returns without waiting; callers wait with waitFor or join. setSelection fires no event,
        // so the Selection listeners are notified by hand.
        mediator.display.asyncExec(() -> {
            item.setSelection(selection);
            item.notifyListeners(SWT.Selection, new Event());
        });
    }

    private void waitFor(String regex) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about 10 s in total; "(?s)" lets ".*" cross newlines, so
        // the regex may match anywhere in the buffer.
        for (int i = 0; i < 100; i++) {
            if (sync(() -> mediator.words.toString()).matches("(?s).*" + regex + ".*")) {
                return;
            }
            Thread.sleep(100);
        }
        // On timeout, the failure message shows the whole buffer.
        fail(regex + " が言われない: " + sync(() -> mediator.words.toString()));
    }

    private static void write(String fileName, String text) throws IOException {
        // UTF-8 is given explicitly, so the Japanese text is written the same regardless of the
        // platform's default charset.
        try (FileWriter writer = new FileWriter(fileName, java.nio.charset.StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }

    /**
     * Rewrites only STARTING_THREADS, and keeps other keys such as window positions.
     */
    private static void startingThreads(String classNames) throws IOException {
        Properties config = MyUtil.loadProperties(Constant.FILE_CONFIG);
        config.setProperty(Constant.STARTING_THREADS, classNames);
        MyUtil.storeProperties(config, Constant.FILE_CONFIG);
    }

    /**
     * 今からsleepHours時間後に寝て、wakeupHours時間後に起きるように保存する。
     */
    private static void schedule(int sleepHours, int wakeupHours) throws IOException {
        // Starts from empty properties, so any other keys in the changeable file are dropped.
        Properties changeable = new Properties();
        changeable.setProperty(Constant.IMOUTO_SLEEP_TODAY, clockTime(sleepHours));
        changeable.setProperty(Constant.IMOUTO_WAKEUP_TOMORROW, clockTime(wakeupHours));
        MyUtil.storeProperties(changeable, IMOUTO_DIRECTORY + Constant.FILE_IMOUTO_CONFIG_CHANGEABLE);
    }

    private static String clockTime(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        // The same space-separated format that Imouto stores: year, zero-based month (January is
        // 0), day, hour and minute, none of them zero-padded.
        return calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.MONTH) + " " + calendar.get(Calendar.DATE)
                + " " + calendar.get(Calendar.HOUR_OF_DAY) + " " + calendar.get(Calendar.MINUTE);
    }
}
