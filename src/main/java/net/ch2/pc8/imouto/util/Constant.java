/*
 * Holds only public static final String constants: relative paths for the working directory,
 * configuration files, log file and icons, then short key names such as the saved window
 * positions. Each is a compile-time constant, so classes that read one get the value copied in
 * when they are compiled, and a change here needs them recompiled too. FILE_CONFIG joins
 * DIRECTORY_CONFIG, whose trailing slash gives "configuration/.config.xml".
 */
package net.ch2.pc8.imouto.util;

/**
 * 主に定数値を格納することを目的としたクラスです。
 */
public final class Constant {
    /**
     * 妹もどきが動くディレクトリのパスを示す定数値です。末尾にスラッシュがあります。
     */
    public static final String DIRECTORY_IMOUTO = "imouto/";
    /**
     * 設定ファイルの入っているディレクトリのパスを示す定数値です。末尾にスラッシュがあります。
     */
    public static final String DIRECTORY_CONFIG = "configuration/";
    /**
     * メインの設定ファイルのパスを示す定数値です。
     */
    public static final String FILE_CONFIG = DIRECTORY_CONFIG + ".config.xml";
    /**
     * 購読しているRSSの一覧ファイルのパスを示す定数値です。
     */
    public static final String FILE_RSS_LIST = "rss";
    /**
     * 日報とかエラーログとかのロガーのパスを示す定数値です。
     */
    public static final String FILE_LOG = "logfile.log";
    /**
     * 妹もどきの設定を書いてあるファイルのパスを示す定数値です。
     */
    public static final String FILE_IMOUTO_CONFIG = "config.xml";
    /**
     * 妹もどきから変更されうる設定ファイルのパスを示す定数値です。
     */
    public static final String FILE_IMOUTO_CONFIG_CHANGEABLE = ".imoutoChangeableConfig";
    /**
     * UIの左上に表示されるアイコンのパスを示す定数値です。
     */
    public static final  String ICON_TITLE = "icon.gif";
    /**
     * UIのタスクトレイに表示されるアイコンのパスを示す定数値です。
     */
    public static final  String ICON_TRAY = "icon.ico";
    /**
     * UIの終了ポップアップに表示される画像のパスを示す定数値です。
     */
    public static final  String ICON_EXIT = "icon.gif";
    /**
     * 画面の再表示の際にUIを表示させたい位置を保存する際に使用するキーです。メインウィンドウのX座標を保存する際に使用します。
     */
    public static final String IMOUTO_SHELL_X_POSITION = "imoutoShell.x";
    /**
     * 画面の再表示の際にUIを表示させたい位置を保存する際に使用するキーです。メインウィンドウのY座標を保存する際に使用します。
     */
    public static final String IMOUTO_SHELL_Y_POSITION = "imoutoShell.y";
    /**
     * 画面の再表示の際にUIを表示させたい位置を保存する際に使用するキーです。トークウィンドウのX座標を保存する際に使用します。
     */
    public static final String TALK_SHELL_X_POSITION = "talkShell.x";
    /**
     * 画面の再表示の際にUIを表示させたい位置を保存する際に使用するキーです。トークウィンドウのY座標を保存する際に使用します。
     */
    public static final String TALK_SHELL_Y_POSITION = "talkShell.y";
    /**
     * 妹もどきのコンフィグが保存されているディレクトリの名前を保持する定数値のキーです。
     */
    public static final String IMOUTO_DIRECTORY_NAME = "imouto.directoryName";
    /**
     * The constants from here to the end have no comment; unlike the paths above they are bare
     * names with no slash or extension, and the dotted ones extend "sleep" and "wakeup" in the
     * same style as the window-position keys.
     */
    public static final String STARTING_THREADS = "startingThreads";
    public static final String IMOUTO_NAME = "name";
    public static final String IMOUTO_SLEEP = "sleep";
    public static final String IMOUTO_WAKEUP = "wakeup";
    public static final String IMOUTO_SLEEP_BLUR = "sleep.blur";
    public static final String IMOUTO_WAKEUP_BLUR = "wakeup.blur";
    public static final String IMOUTO_SLEEP_TODAY = "sleep.today";
    public static final String IMOUTO_WAKEUP_TOMORROW = "wakeup.tomorrow";

}
