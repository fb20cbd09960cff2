/*
 * Loads an Imouto's name and today's sleep and tomorrow's wake times from its directory. The
 * chosen times are persisted in a separate changeable file, so restarts reuse them until the wake
 * time passes. talk() sends a face and text to the Mediator's show and can play a voice file on a
 * new thread. The owned ImoutoStatus carries the schedule and the awake flag.
 */
package net.ch2.pc8.imouto.person;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Constant;
import net.ch2.pc8.imouto.util.MyUtil;

/**
 * 妹もどき本体。imouto/以下のディレクトリから設定を読み込み、喋ります。
 */
public class Imouto {
    private Mediator mediator;
    private String imoutoDirectory;
    private String name;
    private ImoutoStatus status = new ImoutoStatus();

    /**
     * Loading happens here. A null mediator is enough for loading, as ImoutoTest does, but talk
     * needs a real one.
     */
    public Imouto(Mediator mediator, String imoutoDirectory) {
        this.mediator = mediator;
        this.imoutoDirectory = imoutoDirectory;
        loadImoutoConfig(imoutoDirectory);
    }

    public String getName() {
        return name;
    }

    public ImoutoStatus getStatus() {
        return status;
    }

    public String getImoutoDirectory() {
        return imoutoDirectory;
    }

    /**
     * 設定を読み込み、今夜寝る時刻と明朝起きる時刻を決めます。
     * 決めた時刻は保存しておき、起きる時刻を過ぎるまで使い続けます。
     */
    public void loadImoutoConfig(String imoutoDirectory) {
        try {
            // An IOException, such as a missing config file, is only printed; a new instance then
            // keeps a null name and null calendars.
            Properties config = MyUtil.loadProperties(imoutoDirectory + "/" + Constant.FILE_IMOUTO_CONFIG);
            name = config.getProperty(Constant.IMOUTO_NAME);

            String changeableFile = imoutoDirectory + "/" + Constant.FILE_IMOUTO_CONFIG_CHANGEABLE;
            // A missing changeable file counts as empty, which forces a new schedule to be
            // computed.
            Properties changeable = new File(changeableFile).exists()
                    ? MyUtil.loadProperties(changeableFile) : new Properties();
            Calendar wakeup = MyUtil.convertChangeableConfigDateString2Calendar(
                    changeable.getProperty(Constant.IMOUTO_WAKEUP_TOMORROW));
            // The schedule is recomputed only when no wake time is stored or the wake time is now
            // or past. A wake time still ahead keeps both stored times, even if the stored sleep
            // time has passed.
            if (wakeup == null || wakeup.getTimeInMillis() <= System.currentTimeMillis()) {
                Calendar tomorrow = GregorianCalendar.getInstance();
                tomorrow.add(Calendar.DATE, 1);
                // The sleep time is computed for today and the wake time for tomorrow, each from a
                // base time and a blur; ImoutoTest expects "23:00" with "00:30" to land between
                // 22:30 and 23:30.
                changeable.setProperty(Constant.IMOUTO_SLEEP_TODAY, MyUtil.calculateClockTime(
                        config.getProperty(Constant.IMOUTO_SLEEP), config.getProperty(Constant.IMOUTO_SLEEP_BLUR)));
                changeable.setProperty(Constant.IMOUTO_WAKEUP_TOMORROW, MyUtil.calculateClockTime(tomorrow,
                        config.getProperty(Constant.IMOUTO_WAKEUP), config.getProperty(Constant.IMOUTO_WAKEUP_BLUR)));
                // Stored at once, so a restart before waking reuses the same times.
                MyUtil.storeProperties(changeable, changeableFile);
            }
            // Both calendars are always read back from the properties, so stored and fresh values
            // go through the same conversion.
            status.sleepTodayCalendar = MyUtil.convertChangeableConfigDateString2Calendar(
                    changeable.getProperty(Constant.IMOUTO_SLEEP_TODAY));
            status.wakeupTomorrowCalendar = MyUtil.convertChangeableConfigDateString2Calendar(
                    changeable.getProperty(Constant.IMOUTO_WAKEUP_TOMORROW));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 表情を変えて喋ります。isStartなら名前から書き始め、doLineFeedなら改行します。
     * ディスプレイのスレッドから呼んでください。
     */
    public void talk(String faceID, String message, String voiceFileName, boolean isStart, boolean doLineFeed) {
        ImoutoTalkThreadBase.lastTalkTime = System.currentTimeMillis();
        // With both flags true, name イモート and message "やあ" give "イモート：やあ\n".
        mediator.show(faceID, (isStart ? name + "：" : "") + message + (doLineFeed ? "\n" : ""));
        if (voiceFileName != null) {
            // The voice plays on its own thread so the display thread is not blocked; the file
            // name is relative to the Imouto directory.
            new Thread(() -> MyUtil.playMP3(imoutoDirectory + "/" + voiceFileName)).start();
        }
    }
}
