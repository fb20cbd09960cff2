/*
 * Offers static debug overloads for one message or an array; as shown both bodies are empty, so
 * calls have no effect, though callers still build their message strings first.
 */
package net.ch2.pc8.imouto.util;

import java.io.FileWriter;
import java.text.SimpleDateFormat;

/**
 * デバッグ用クラス
 */
public class Debugger {
    private static final boolean isDebug  = false;
    private static final boolean writeFile = false;

    private Debugger() {
    }

    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
    static FileWriter fw;

    public static void debug(Object message){
    }

    public static void debug(Object[] messages){
    }
}
