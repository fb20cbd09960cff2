/*
 * The awake or asleep flag plus the schedule calendars; Imouto fills in the package-private
 * calendars, and other classes only read them.
 */
package net.ch2.pc8.imouto.person;

import java.util.Calendar;

/**
 * 妹もどきの状態。
 */
public class ImoutoStatus {
    /**
     * 0なら起きている、1なら眠っている。
     */
    public int status;

    Calendar sleepTodayCalendar;
    Calendar wakeupTomorrowCalendar;

    public Calendar getSleepTodayCalendar() {
        return sleepTodayCalendar;
    }

    public Calendar getWakeupTomorrowCalendar() {
        return wakeupTomorrowCalendar;
    }

    /**
     * 起きていれば応答できる。
     */
    public boolean canResponse() {
        return status == 0;
    }
}
