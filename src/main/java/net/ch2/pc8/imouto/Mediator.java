/*
 * Starts the program and connects the windows, the Imouto and the background threads. The
 * constructor loads the global config, builds the face window with its popup menu and tray icon,
 * and places it at its saved position. It then starts the built-in threads and any user threads
 * named in the config, and run() processes SWT events until the face window is disposed. Threads
 * and the Imouto call back through show, openTalkShell and disposeTalkShell, which touch widgets
 * and so must run on the display thread. exit() saves the window positions, stores the config,
 * interrupts the recorded threads and disposes the face window, which ends run().
 */
package net.ch2.pc8.imouto;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.thread.DisposeWindowThread;
import net.ch2.pc8.imouto.person.thread.ImoutoLifeCycleThread;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.person.thread.ImoutoWritingThread;
import net.ch2.pc8.imouto.person.thread.user.Dummy;
import net.ch2.pc8.imouto.util.Constant;
import net.ch2.pc8.imouto.util.ImageFactory;
import net.ch2.pc8.imouto.util.MyUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * 妹もどきを起動し、ウィンドウと妹とスレッドを仲立ちするクラス。
 */
public class Mediator {
    /**
     * Global settings read from Constant.FILE_CONFIG; saveLocation writes window positions into
     * this object, and they reach the file only in exit().
     */
    private Properties config;
    /**
     * The single Imouto, loaded from the directory the config names; its name titles both windows
     * and the tray tooltip.
     */
    private Imouto nowImouto;
    // 今までに喋った言葉。トークウィンドウを閉じている間も残す
    StringBuilder words = new StringBuilder();
    // 動いているスレッド
    private List<Thread> threads = new ArrayList<Thread>();

    Display display;
    Shell imoutoShell;
    Label faceLabel;
    Menu menu;
    /**
     * Null until the first openTalkShell; when closed it is disposed but not set back to null, so
     * isTalkShellOpen checks both.
     */
    Shell talkShell;
    /**
     * This field and inputText belong to talkShell, and each openTalkShell creates a new pair.
     */
    Text wordsText;
    Text inputText;

    /**
     * The main thread becomes the SWT UI thread, because the constructor creates the Display on it
     * and run() continues on it.
     */
    public static void main(String[] args) throws IOException {
        new Mediator().run();
    }

    public Mediator() throws IOException {
        config = MyUtil.loadProperties(Constant.FILE_CONFIG);
        // Creating the Display here binds the UI to the calling thread; every widget below and
        // run() must use this same thread.
        display = new Display();
        nowImouto = new Imouto(this, getImoutoDirectoryName());

        imoutoShell = new Shell(display);
        imoutoShell.setText(nowImouto.getName());
        imoutoShell.setImage(new Image(display, Constant.ICON_TITLE));
        imoutoShell.setLayout(new FillLayout());
        // The close button is vetoed with doit=false and routed to exit(), so positions are saved
        // and threads interrupted before the shell is disposed.
        imoutoShell.addListener(SWT.Close, e -> {
            e.doit = false;
            exit();
        });
        faceLabel = new Label(imoutoShell, SWT.NONE);
        faceLabel.addListener(SWT.MouseDown, e -> {
            // Only the left button (1) opens the talk window; the popup menu set in createMenu is
            // shown by the platform's menu gesture.
            if (e.button == 1) {
                openTalkShell();
            }
        });
        // The first face is set with empty text before pack(), so the shell is sized to the face
        // image.
        show("0000", "");
        // Must follow the creation of faceLabel, because createMenu attaches the menu to it.
        createMenu();
        imoutoShell.pack();
        // Integer.parseInt throws NumberFormatException if either key is missing or not an
        // integer, which aborts start-up.
        imoutoShell.setLocation(getLocation(Constant.IMOUTO_SHELL_X_POSITION, Constant.IMOUTO_SHELL_Y_POSITION));
        imoutoShell.open();

        // These two threads have no menu item; they are recorded in threads so exit() interrupts
        // them.
        startThread(new DisposeWindowThread(this));
        startThread(new ImoutoLifeCycleThread(this, nowImouto));
        // A comma-separated list of fully qualified class names. A missing key gives "", which
        // splits to one empty name that matches nothing. Names are not trimmed, so "a.B, c.D"
        // would not match c.D because of the leading space.
        List<String> startingThreads = Arrays.asList(config.getProperty(Constant.STARTING_THREADS, "").split(","));
        for (MenuItem item : menu.getItems()) {
            // Items without data (the separator and the exit item) are skipped. Setting the
            // selection first makes switchThread take its start branch, which also opens the talk
            // window and speaks the start message.
            if (item.getData() != null && startingThreads.contains(item.getData().getClass().getName())) {
                item.setSelection(true);
                switchThread(item);
            }
        }
    }

    /**
     * ウィンドウが閉じられるまでイベントを処理します。
     */
    public void run() {
        while (!imoutoShell.isDisposed()) {
            // Sleeps when no event is pending; the loop ends once the face shell is disposed, and
            // then the display is released.
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    /**
     * ユーザースレッドを切り替えるポップアップメニューを、妹のウィンドウとタスクトレイに付けます。
     */
    private void createMenu() {
        menu = new Menu(imoutoShell, SWT.POP_UP);
        // Each class in Dummy's package that extends ImoutoTalkThreadBase becomes a check item. A
        // throwaway instance is created to supply the label and is kept as item data; switchThread
        // only uses its class.
        for (Class c : MyUtil.listPackageContents(Dummy.class.getPackage().getName())) {
            if (ImoutoTalkThreadBase.class.isAssignableFrom(c)) {
                MenuItem item = new MenuItem(menu, SWT.CHECK);
                ImoutoTalkThreadBase thread = createUserThread(c);
                item.setText(thread.getName());
                item.setData(thread);
                item.addListener(SWT.Selection, e -> switchThread(item));
            }
        }
        // The separator and the exit item carry no data, and the constructor's STARTING_THREADS
        // loop relies on that.
        new MenuItem(menu, SWT.SEPARATOR);
        MenuItem exitItem = new MenuItem(menu, SWT.PUSH);
        exitItem.setText("終了");
        exitItem.setImage(new Image(display, Constant.ICON_EXIT));
        exitItem.addListener(SWT.Selection, e -> exit());
        // The face label and the tray icon share this one menu.
        faceLabel.setMenu(menu);

        Tray tray = display.getSystemTray();
        // getSystemTray returns null where the platform has no tray, and then only the face label
        // carries the menu.
        if (tray != null) {
            TrayItem trayItem = new TrayItem(tray, SWT.NONE);
            trayItem.setImage(new Image(display, Constant.ICON_TRAY));
            trayItem.setToolTipText(nowImouto.getName());
            trayItem.addListener(SWT.MenuDetect, e -> menu.setVisible(true));
        }
    }

    private ImoutoTalkThreadBase createUserThread(Class c) {
        try {
            // Each user thread class needs a public constructor that takes a Mediator. If it is
            // missing or throws, the result is an IllegalStateException, which aborts start-up
            // when createMenu runs from the constructor.
            return (ImoutoTalkThreadBase) c.getConstructor(Mediator.class).newInstance(this);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * チェックされたら新しいスレッドを始め、外されたら止めます。
     */
    private void switchThread(MenuItem item) {
        ImoutoTalkThreadBase thread = (ImoutoTalkThreadBase) item.getData();
        String message;
        if (item.getSelection()) {
            // A Java Thread can be started only once, so checking an item creates a fresh instance
            // of the stored class and replaces the item data with it.
            thread = createUserThread(thread.getClass());
            item.setData(thread);
            startThread(thread);
            message = thread.getStartMessage();
        } else {
            // On uncheck, the running instance is interrupted and removed from threads, so exit()
            // does not interrupt it again; it stays as item data until the next check.
            thread.interrupt();
            threads.remove(thread);
            message = thread.getEndMessage();
        }
        // The window is opened first so the start or end message is visible. With isStart true it
        // is prefixed with the name, for example "イモート：" plus the message plus a newline.
        openTalkShell();
        nowImouto.talk("0000", message, null, true, true);
    }

    private void startThread(Thread thread) {
        // Every thread is recorded before it starts; exit() interrupts everything in this list.
        threads.add(thread);
        thread.start();
    }

    /**
     * 表情を変え、言葉をトークウィンドウに書き足します。
     */
    public void show(String faceID, String text) {
        Image oldImage = faceLabel.getImage();
        // The file is named from the face ID; for example, "0006" gives the Imouto directory
        // followed by "/face0006.gif".
        faceLabel.setImage(new Image(display,
                ImageFactory.getImageData(getImoutoDirectoryName() + "/face" + faceID + ".gif")));
        // The new image is set before the old one is disposed, so the label never holds a disposed
        // image. SWT images hold OS resources and are not freed by garbage collection.
        if (oldImage != null) {
            oldImage.dispose();
        }
        // Text is kept even while the talk window is closed, and openTalkShell replays it.
        words.append(text);
        if (isTalkShellOpen()) {
            wordsText.append(text);
        }
    }

    public void openTalkShell() {
        if (isTalkShellOpen()) {
            // A repeated call while the window is open does nothing, so callers may invoke it
            // before every use.
            return;
        }
        // Opening the window counts as activity, exactly as Imouto.talk does, by stamping the
        // shared last-talk time.
        ImoutoTalkThreadBase.lastTalkTime = System.currentTimeMillis();
        // As a child of the face shell, it is disposed together with it.
        talkShell = new Shell(imoutoShell, SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
        talkShell.setText(nowImouto.getName());
        talkShell.setLayout(new GridLayout());
        wordsText = new Text(talkShell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        wordsText.setLayoutData(new GridData(GridData.FILL_BOTH));
        wordsText.append(words.toString());
        inputText = new Text(talkShell, SWT.SINGLE | SWT.BORDER);
        inputText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // ImoutoWritingThreadは空の行を受け付けないので渡さない
        inputText.addListener(SWT.DefaultSelection, e -> {
            if (inputText.getText().length() > 0) {
                new ImoutoWritingThread(this, inputText.getText()).start();
            }
            // The field is cleared even for empty input. Each non-empty line gets its own new
            // ImoutoWritingThread, which is not added to threads and so is not interrupted by
            // exit().
            inputText.setText("");
        });
        // Fires whenever the window is disposed, whether by its close button, disposeTalkShell or
        // exit, but the position reaches the file only when exit() stores the config.
        talkShell.addListener(SWT.Dispose, e -> saveLocation(talkShell,
                Constant.TALK_SHELL_X_POSITION, Constant.TALK_SHELL_Y_POSITION));
        talkShell.open();
        Point location = getLocation(Constant.TALK_SHELL_X_POSITION, Constant.TALK_SHELL_Y_POSITION);
        // The size is fixed at 320×200 and the position comes from the config, for example x=321
        // and y=54 after a saved move.
        talkShell.setBounds(location.x, location.y, 320, 200);
    }

    public void disposeTalkShell() {
        // Does nothing when no talk window is open.
        if (isTalkShellOpen()) {
            talkShell.dispose();
        }
    }

    private boolean isTalkShellOpen() {
        return talkShell != null && !talkShell.isDisposed();
    }

    private Point getLocation(String xKey, String yKey) {
        // For example, values "123" and "45" give Point(123, 45); a missing key makes parseInt
        // throw.
        return new Point(Integer.parseInt(config.getProperty(xKey)), Integer.parseInt(config.getProperty(yKey)));
    }

    private void saveLocation(Control control, String xKey, String yKey) {
        // Only updates the in-memory config; storing happens in exit().
        Point location = control.getLocation();
        config.setProperty(xKey, String.valueOf(location.x));
        config.setProperty(yKey, String.valueOf(location.y));
    }

    /**
     * ウィンドウの位置を保存し、スレッドを止めて、ウィンドウを閉じます。
     */
    public void exit() {
        // The talk window is disposed first, so its Dispose listener writes its position into
        // config before the config is stored below.
        disposeTalkShell();
        saveLocation(imoutoShell, Constant.IMOUTO_SHELL_X_POSITION, Constant.IMOUTO_SHELL_Y_POSITION);
        try {
            // A failed store is only printed, and exit continues so the program still closes.
            MyUtil.storeProperties(config, Constant.FILE_CONFIG);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Thread thread : threads) {
            // Threads are interrupted but not joined, so exit does not wait for them to end.
            thread.interrupt();
        }
        // Disposing the face shell ends the loop in run(), which then disposes the display.
        imoutoShell.dispose();
    }

    public Display getDisplay() {
        return display;
    }

    public Imouto getNowImouto() {
        return nowImouto;
    }

    public String getImoutoDirectoryName() {
        // If the key is missing, string concatenation appends "null" to the base directory.
        return Constant.DIRECTORY_IMOUTO + config.getProperty(Constant.IMOUTO_DIRECTORY_NAME);
    }
}
