/*
 * Polls the system clock once a second and, during minute zero of each hour, has the character
 * announce the hour through noWaitTalk. The wording is picked by time of day. talkHour holds the
 * last hour announced, so the sixty polls that fall in minute zero produce a single announcement.
 */
package net.ch2.pc8.imouto.person.thread.user;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Debugger;

/**
 * 毎正時に時刻を知らせるスレッド
 */
public class ImoutoOClockTalkThread extends ImoutoTalkThreadBase {

    // 最後に話しかけた時
    private int talkHour;

    public ImoutoOClockTalkThread(Mediator mediator) {
        super(mediator);
        super.setName("O'Clock通知");
        startMessage = "おにーちゃんに時間、教えてあげる！";
        endMessage = "O'Clock通知をやめるよ...";
    }

    @Override
    public void run() {
        Debugger.debug("スレッド" + this.getName() + "開始...");

        // -1 matches no HOUR_OF_DAY value, so an announcement can still happen if the thread
        // starts during minute zero.
        talkHour = -1;

        try {
            while (true) {
                Calendar nowCalendar = GregorianCalendar.getInstance();
                int h = nowCalendar.get(Calendar.HOUR_OF_DAY);
                int m = nowCalendar.get(Calendar.MINUTE);

                // Both checks are needed: testing m == 0 alone would talk on every poll in that
                // minute, up to sixty times.
                if (m == 0 && talkHour != h) {
                    talkHour = h;
                    switch (h){
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        noWaitTalk("0005", h + "時だよ。眠くないの？おにーちゃん。"); break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        noWaitTalk("0005", h + "時になったよ、おにーちゃん。"); break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        // Afternoon hours are spoken on a 12-hour clock, e.g. 15 gives 3.
                        noWaitTalk("0005", (h-12) + "時だよ、おにーちゃん。"); break;
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 0:
                        // Adding 12 modulo 24 also gives 12-hour values here: 20 becomes 8, and
                        // midnight (0) becomes 12.
                        noWaitTalk("0005", "おにーちゃん" + ((h+12)%24) + "時だよー。"); break;
                    }

                }

                // With one-second polling, the announcement comes within about a second of the
                // hour; an interrupt during the sleep ends the thread through the catch below.
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Debugger.debug("スレッド" + this.getName() + "が終了します...");
            return;
        }
    }

}
