/*
 * Gathers static helpers for four jobs: listing a package's classes, playing an audio file,
 * picking a randomized clock time and parsing it back, and reading or writing XML properties.
 * playMP3 opens the file stream and hands it to playAudioStream, which converts to 16-bit signed
 * PCM when needed and blocks until the sound has played. calculateClockTime builds a "year month
 * date hour minute" string that convertChangeableConfigDateString2Calendar turns back into a
 * Calendar; both use Calendar's zero-based month and let the hour fall below 0 or pass 23 to mean
 * a neighbouring day.
 */
package net.ch2.pc8.imouto.util;

import static java.util.Calendar.DATE;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

import com.ibm.icu.text.SimpleDateFormat;
import com.sun.java.forum.util.ListPackageContents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * 汎用性のありそうなメソッドを集めたクラス
 */

public class MyUtil {
    /**
     * Shared formatter used only to build debug output in calculateClockTime.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

    /**
     * パッケージ名に対応するPackageインスタンスからすべてのクラスを取得する
     * @param packageName パッケージ名
     * @return Class[] 当該パッケージのクラス配列
     */
    public static Class[] listPackageContents(String packageName) {
        // Package.getPackage finds a package only after one of its classes has been loaded through
        // the caller's class loader; otherwise p is null.
        Package p = Package.getPackage(packageName);
        ListPackageContents lpc = new ListPackageContents(p, false);
        return lpc.getPackageContents().toArray(new Class[]{});
    }

    /**
     * mp3を再生するメソッド
     * @param voiceFileName
     */
    public static void playMP3(String voiceFileName) {
        // Java Sound reads MP3 only when an MP3 service provider is on the class path; otherwise
        // the UnsupportedAudioFileException is printed by the generic catch, while a missing file
        // is skipped silently.
        File soundFile = new File(voiceFileName);
        AudioInputStream audioInputStream = null;

        try {
            audioInputStream = AudioSystem.getAudioInputStream(soundFile);
            playAudioStream(audioInputStream);
        } catch (FileNotFoundException e) {
            //ignore
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //Streamをclose
            if (audioInputStream != null) {
                try {
                    audioInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Blocks the calling thread until the whole stream has been written and drained; the passed
     * stream stays the caller's to close.
     */
    public static void playAudioStream(AudioInputStream audioInputStream){

        AudioFormat     audioFormat = audioInputStream.getFormat();
        AudioInputStream newStream = null;

        //MP3だとPCM_SIGNEDが得られないのでLineを開けないのでPCM_SIGNEDに変換する
        if (audioFormat.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
            // Same rate and channels, 2 bytes per sample, little-endian: 44100 Hz stereo gives a
            // frame size of 2 × 2 = 4 bytes. Streams already PCM_SIGNED, whatever their sample
            // size, are played as they are.
            AudioFormat newFormat = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED
                    , audioFormat.getSampleRate()
                    , 16
                    , audioFormat.getChannels()
                    , audioFormat.getChannels() * 2
                    , audioFormat.getSampleRate()
                    , false
            );
            //「AudioFormat.Encoding.PCM_SIGNED」に変換したStreamを変数に再割当
            newStream = AudioSystem.getAudioInputStream(newFormat, audioInputStream);
            audioFormat = newFormat;
            audioInputStream = newStream;
        }

        //SourceDataLine（出力ライン）が使用可能かチェック
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
        // With no matching output line the sound is skipped without any error.
        if (!AudioSystem.isLineSupported(info)) {
            return;
        }

        //SourceDataLine取得、SourceDataLineを開く（Open）
        //SourceDataLineのバッファーサイズはSourceDataLineに内在、AudioSystemがnewし返してくる
        SourceDataLine dataLine = null;
        try {
            dataLine = (SourceDataLine) AudioSystem.getLine(info);
            dataLine.open(audioFormat);

            //ボリューム設定
            if (dataLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl volume = (FloatControl) dataLine.getControl(FloatControl.Type.MASTER_GAIN);
                // Sets the gain to the top of the control's range, which can lie above unity gain.
                volume.setValue(volume.getMaximum());
            }

            //書き込み開始
            dataLine.start();

            //Streamにあるオーディオデータをdata配列の最大length数読み込む
            //audioFormatが得られ、data配列が必要なサイズが得られていれば1secバッファーを
            //allocateさせることができる
            int bufferSize = (int) audioFormat.getSampleRate() * audioFormat.getFrameSize();
            byte buffer[] = new byte[bufferSize];

            //音楽出力処理
            try {
                int bytesRead = 0;
                // read returns -1 at end of stream, which ends the loop; write blocks until the
                // line's buffer has room, so the loop runs at playback speed.
                while (bytesRead >= 0) {
                    //オーディオデータを配列の最大サイズまで読み込む
                    bytesRead = audioInputStream.read(buffer, 0, buffer.length);

                    //読み込んだbyte数が0以上なら
                    if (bytesRead >= 0) {
                        //SourceDataLineの残バッファーに、byteデータを書き込み
                        dataLine.write(buffer, 0, bytesRead);
                    }
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
             //全バッファーデータ放出
             dataLine.drain();
        } catch (LineUnavailableException e) {
            e.printStackTrace();
        } finally {
             if (dataLine != null) {
                 dataLine.close();
             }
             if (newStream != null){
                 try {
                    newStream.close();
                } catch (IOException e) {
                }
             }
        }
    }

    /**
     * 取得した妹の寝る時間帯の文字列と近所様値の情報から、妹が実際に寝る時間を算出する
     * @param mid '10:00'形式で記述された活動限界時刻
     * @param blur '01:00'形式で記述された活動限界時刻の±ゆらぎ
     * @return String YYYY MM DD HH mm形式の文字列
     */
    public static String calculateClockTime(String mid, String blur) {
        // Uses the current moment as the target day; its milliseconds are never reset, so they
        // carry into the result window.
        Calendar today = GregorianCalendar.getInstance();
        Debugger.debug("calculateClockTime(String, String):" + today.get(YEAR) + "/" + today.get(MONTH) + "/" + today.get(DATE));
        return calculateClockTime(today, mid, blur);
    }

    /**
     * 取得した妹の寝る時間帯の文字列と近所値の情報から、妹が実際に寝る時間を算出する
     * @param targetDate 分や時は保持しない、3カ月前とか1カ月前のことを考えるなら00:00:00:000を指定
     * @param mid '10:00'形式で記述された活動限界時刻
     * @param blur '01:00'形式で記述された活動限界時刻の±ゆらぎ
     * @return String YYYY MM DD HH mm形式の文字列
     */
    public static String calculateClockTime(Calendar targetDate, String mid, String blur) {
        // The caller's targetDate has its hour, minute and second overwritten below; this
        // untouched copy supplies the year, month and date and the base for the day difference.
        Calendar targetDate_ = (Calendar) targetDate.clone();
        Debugger.debug("mid: " + mid);
        Debugger.debug("blur: " + blur);

        // Requires exactly two digits on each side, so "9:30" is rejected, but values are not
        // range-checked: Calendar is lenient by default, so a mid of "25:99" rolls over to 02:39
        // the next day.
        String regex = "[0-9][0-9]:[0-9][0-9]";
        if (!Pattern.matches(regex, mid)) {
            throw new IllegalArgumentException("mid:" + mid);
        }
        if (!Pattern.matches(regex, blur)) {
            throw new IllegalArgumentException("blur:" + blur);
        }

        int midIndexOfColon = mid.indexOf(":");
        int blurIndexOfColon = blur.indexOf(":");
        int midHour = Integer.parseInt(mid.substring(0,midIndexOfColon));
        int midMinute = Integer.parseInt(mid.substring(midIndexOfColon + 1));
        int midSecond = 0;
        int blurHour = Integer.parseInt(blur.substring(0, blurIndexOfColon));
        int blurMinute = Integer.parseInt(blur.substring(blurIndexOfColon + 1));
        int blurSecond = 0;
        //targetDateの時刻を設定する
        targetDate.set(HOUR_OF_DAY, midHour);
        targetDate.set(MINUTE, midMinute);
        targetDate.set(SECOND, midSecond);

        // blur "01:30" gives 1000 × (3600 + 1800) = 5,400,000 ms; the two-digit format caps this
        // at 1000 × 362,340, which still fits in int before widening.
        long blurLong = 1000 * (blurHour * 60 * 60 + blurMinute * 60 + blurSecond);
        //Dateから分や時を切り捨てるのは面倒なので
        //midとblurのLongが出たところで分や時を0にして比較したほうがいいのか
        long begin = targetDate.getTimeInMillis() - blurLong;
        long end = targetDate.getTimeInMillis() + blurLong;
        // Uniform in [begin, end) because Math.random is below 1; mid "23:30" with blur "01:00"
        // picks between 22:30 that day and 00:30 the next, and blur "00:00" returns mid exactly.
        long result =  begin + (long) ((end - begin) * Math.random());

        Calendar beginCalendar = GregorianCalendar.getInstance();
        beginCalendar.setTime(new Date(begin));
        Calendar resultCalendar = GregorianCalendar.getInstance();
        resultCalendar.setTime(new Date(result));

        Debugger.debug("begin : " + sdf.format(new Date(begin)));
        Debugger.debug("end   : " + sdf.format(new Date(end)));
        Debugger.debug("result: " + sdf.format(new Date(result)));
        Debugger.debug(getDifferentialDate(beginCalendar, resultCalendar));

        int year = targetDate_.get(YEAR);
        int month = targetDate_.get(MONTH);
        int date = targetDate_.get(DATE);
        // Each day the result lies away from the target day shifts the hour by 24: 00:10 on the
        // next day gives hour 24 and minute 10, and 23:50 on the previous day gives hour -1.
        int hour = resultCalendar.get(HOUR_OF_DAY) + getDifferentialDate(targetDate_, resultCalendar) * 24;
        int minute = resultCalendar.get(MINUTE);

        Debugger.debug(year + " " + month + " " + date + " " + hour + " " +  minute);
        return year + " " + month + " " + date + " " + hour + " " + minute;
    }

    /**
     * Returns the signed number of calendar days from from to to, negative when to is earlier;
     * both arguments are cloned, so neither is changed.
     */
    public static int getDifferentialDate(Calendar from, Calendar to){
        Calendar from_ = (Calendar) from.clone();
        Calendar to_ = (Calendar) to.clone();
        from_.set(HOUR_OF_DAY, 0);
        from_.set(MINUTE, 0);
        from_.set(SECOND, 0);
        from_.set(MILLISECOND, 0);
        to_.set(HOUR_OF_DAY, 0);
        to_.set(MINUTE, 0);
        to_.set(SECOND, 0);
        to_.set(MILLISECOND, 0);

        // Both ends are truncated to midnight, so 23:00 on one day to 00:10 on the next counts as
        // 1. Rounded, so a 23- or 25-hour day at a daylight saving change still counts as 1.
        return (int) Math.round((to_.getTimeInMillis() - from_.getTimeInMillis()) / (1000.0 * 24 * 60 * 60));    // 1day
    }

    /**
     * Parses the string built by calculateClockTime; null input gives null.
     */
    public static Calendar convertChangeableConfigDateString2Calendar(String string){
        if (string == null){
            return null;
        }
        // Reads whitespace-separated integers and stops at the first token that is not one; fewer
        // than five integers makes the ints indexing below throw ArrayIndexOutOfBoundsException.
        Scanner scanner = new Scanner(string);
        ArrayList<Integer> list = new ArrayList<Integer>();
        while(scanner.hasNextInt()){
            list.add(scanner.nextInt());
        }
        Integer[] ints = list.toArray(new Integer[]{});
        Calendar calendar = GregorianCalendar.getInstance();
        // The month is taken as zero-based, and leniency turns hour 24 into 00 of the next day or
        // -1 into 23 of the previous day; seconds and milliseconds keep their values from the
        // current moment.
        calendar.set(ints[0], ints[1], ints[2], ints[3], ints[4]);
        Debugger.debug(calendar.get(YEAR) + "/" + calendar.get(MONTH) + "/" + calendar.get(DATE) + " " + calendar.get(HOUR_OF_DAY) + ":" + calendar.get(MINUTE) + ":" + calendar.get(SECOND));
        return calendar;
    }

    /**
     * XML形式のプロパティファイルを読み込む
     */
    public static Properties loadProperties(String fileName) throws IOException {
        Properties properties = new Properties();
        // A missing file raises FileNotFoundException, and XML not in the Properties DTD format
        // raises InvalidPropertiesFormatException, both passed to the caller.
        try (FileInputStream in = new FileInputStream(fileName)) {
            properties.loadFromXML(in);
        }
        return properties;
    }

    /**
     * プロパティをXML形式で書き込む
     */
    public static void storeProperties(Properties properties, String fileName) throws IOException {
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            // Replaces any existing file, writing no comment line and encoding the XML as UTF-8.
            properties.storeToXML(out, null, "UTF-8");
        }
    }
}
