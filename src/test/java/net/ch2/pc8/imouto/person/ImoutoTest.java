/*
 * Checks Imouto's schedule handling in a temporary directory. A fresh schedule is computed from
 * the config and stored. It is reused while the stored wake time is ahead, even after the sleep
 * time has passed, and recomputed once the wake time is past. A malformed clock time must fail
 * with an IllegalArgumentException that names the bad value. Imouto is built with a null Mediator
 * because only loading is exercised.
 */
package net.ch2.pc8.imouto.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Properties;

import net.ch2.pc8.imouto.util.Constant;
import net.ch2.pc8.imouto.util.MyUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 寝る時刻と起きる時刻のテスト。
 */
public class ImoutoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String directory;
    private String changeableFile;

    @Before
    public void setUp() throws IOException {
        // The rule gives each test its own folder, so no changeable file carries over between
        // tests.
        directory = folder.getRoot().getPath();
        changeableFile = directory + "/" + Constant.FILE_IMOUTO_CONFIG_CHANGEABLE;
        config("23:00");
    }

    @Test
    public void scheduleIsComputedStoredReusedAndRenewedAfterWaking() throws IOException {
        Imouto imouto = new Imouto(null, directory);
        // Expected ranges: sleep at 23:00 with a 30-minute blur falls between 22:30 and 23:30
        // today, and wake at 07:00 with the same blur falls between 06:30 and 07:30 tomorrow.
        assertWithin(imouto.getStatus().getSleepTodayCalendar(), 0, 22, 30, 23, 30);
        assertWithin(imouto.getStatus().getWakeupTomorrowCalendar(), 1, 6, 30, 7, 30);
        Properties stored = MyUtil.loadProperties(changeableFile);
        // The stored string must equal the calendar written in clockTime's format.
        assertEquals(stored.getProperty(Constant.IMOUTO_WAKEUP_TOMORROW),
                clockTime(imouto.getStatus().getWakeupTomorrowCalendar()));

        // 夜中に起動し直しても、保存した時刻を使う
        stored.setProperty(Constant.IMOUTO_SLEEP_TODAY, "2000 0 1 23 10");
        // The wake time is far ahead, so both stored values must be kept even though the sleep
        // time is long past.
        stored.setProperty(Constant.IMOUTO_WAKEUP_TOMORROW, "2999 0 2 7 20");
        MyUtil.storeProperties(stored, changeableFile);
        imouto.loadImoutoConfig(directory);
        assertEquals("2000 0 1 23 10", clockTime(imouto.getStatus().getSleepTodayCalendar()));
        assertEquals("2999 0 2 7 20", clockTime(imouto.getStatus().getWakeupTomorrowCalendar()));

        // 起きる時刻を過ぎたら決め直す
        stored.setProperty(Constant.IMOUTO_WAKEUP_TOMORROW, "2000 0 2 7 20");
        // The wake time is now in the past, so both times must be recomputed.
        MyUtil.storeProperties(stored, changeableFile);
        imouto.loadImoutoConfig(directory);
        assertWithin(imouto.getStatus().getSleepTodayCalendar(), 0, 22, 30, 23, 30);
        assertWithin(imouto.getStatus().getWakeupTomorrowCalendar(), 1, 6, 30, 7, 30);
    }

    @Test
    public void malformedTimeIsRefused() throws IOException {
        // Unlike "07:00" and "23:00", "9:00" must be refused, and the error message must quote it.
        config("9:00");
        try {
            new Imouto(null, directory);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("9:00"));
        }
    }

    private void config(String sleep) throws IOException {
        Properties config = new Properties();
        config.setProperty(Constant.IMOUTO_NAME, "イモート");
        config.setProperty(Constant.IMOUTO_SLEEP, sleep);
        config.setProperty(Constant.IMOUTO_SLEEP_BLUR, "00:30");
        config.setProperty(Constant.IMOUTO_WAKEUP, "07:00");
        config.setProperty(Constant.IMOUTO_WAKEUP_BLUR, "00:30");
        MyUtil.storeProperties(config, directory + "/" + Constant.FILE_IMOUTO_CONFIG);
        // Removes any changeable file, so the next Imouto computes a fresh schedule.
        new File(changeableFile).delete();
    }

    /**
     * calendarが今日からdays日後のfromHour:fromMinuteからtoHour:toMinuteの間にあること。
     */
    private static void assertWithin(Calendar calendar, int days, int fromHour, int fromMinute, int toHour,
            int toMinute) {
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, days);
        from.set(Calendar.HOUR_OF_DAY, fromHour);
        from.set(Calendar.MINUTE, fromMinute);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        to.set(Calendar.HOUR_OF_DAY, toHour);
        // The upper bound is toMinute plus one with zero seconds, so the range includes the whole
        // last minute; for example, 23:30 means before 23:31:00.
        to.set(Calendar.MINUTE, toMinute + 1);
        // On failure, the message shows the actual time.
        assertTrue(calendar.getTime().toString(), !calendar.before(from) && calendar.before(to));
    }

    private static String clockTime(Calendar calendar) {
        // Mirrors MediatorTest.clockTime, which gives the format the changeable file uses.
        return calendar.get(Calendar.YEAR) + " " + calendar.get(Calendar.MONTH) + " " + calendar.get(Calendar.DATE)
                + " " + calendar.get(Calendar.HOUR_OF_DAY) + " " + calendar.get(Calendar.MINUTE);
    }
}
