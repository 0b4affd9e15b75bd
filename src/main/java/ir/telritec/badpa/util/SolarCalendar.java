package ir.telritec.badpa.util;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns a time in milliseconds, given as text, into the Jalali (Persian solar hijri) date and the
 * time of day in Tehran. The leap years follow the table of break years of the Jalali calendar
 * (valid for Jalali years -61 to 3177). Text that is not a number gives "".
 */
public class SolarCalendar {

    private static final TimeZone TEHRAN = TimeZone.getTimeZone("Asia/Tehran");

    /**
     * Jalali years where the 33-year leap cycle is restarted.
     */
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
            1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

    /**
     * Year/month/day with ASCII digits, for example "1403/10/05".
     */
    public String getDate(String ms) {
        Calendar calendar = toCalendar(ms);
        if (calendar == null)
            return "";
        int[] date = toJalali(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        return String.format(Locale.US, "%04d/%02d/%02d", date[0], date[1], date[2]);
    }

    /**
     * 24-hour time with ASCII digits, for example "09:05".
     */
    public String getTime(String ms) {
        Calendar calendar = toCalendar(ms);
        if (calendar == null)
            return "";
        return String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    private static Calendar toCalendar(String ms) {
        if (ms == null)
            return null;
        long time;
        try {
            time = (long) Double.parseDouble(ms.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(TEHRAN, Locale.US);
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * Gregorian year, month (1-12) and day to the Jalali year, month and day.
     */
    private static int[] toJalali(int gy, int gm, int gd) {
        int jy = gy - 621;
        int[] cal = jalCal(jy);
        int k = g2d(gy, gm, gd) - g2d(gy, 3, cal[1]);
        if (k >= 0) {
            if (k <= 185)
                return new int[]{jy, 1 + k / 31, k % 31 + 1};
            k -= 186;
        } else {
            jy -= 1;
            k += 179;
            if (cal[0] == 1)
                k += 1;
        }
        return new int[]{jy, 7 + k / 30, k % 30 + 1};
    }

    /**
     * For Jalali year jy: {years since the last leap year (0 when jy is a leap year, 1 when jy-1
     * was one, so its Esfand has 30 days), day of March on which Farvardin 1 of jy falls}.
     */
    private static int[] jalCal(int jy) {
        int gy = jy + 621;
        int leapJ = -14;
        int jp = BREAKS[0];
        int jump = 0;
        for (int i = 1; i < BREAKS.length; i++) {
            int jm = BREAKS[i];
            jump = jm - jp;
            if (jy < jm)
                break;
            leapJ += jump / 33 * 8 + (jump % 33) / 4;
            jp = jm;
        }
        int n = jy - jp;
        leapJ += n / 33 * 8 + (n % 33 + 3) / 4;
        if (jump % 33 == 4 && jump - n == 4)
            leapJ += 1;
        int leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150;
        int march = 20 + leapJ - leapG;
        if (jump - n < 6)
            n = n - jump + (jump + 4) / 33 * 33;
        int leap = ((n + 1) % 33 - 1) % 4;
        if (leap == -1)
            leap = 4;
        return new int[]{leap, march};
    }

    /**
     * Julian day number of a Gregorian date.
     */
    private static int g2d(int gy, int gm, int gd) {
        int d = (gy + (gm - 8) / 6 + 100100) * 1461 / 4
                + (153 * ((gm + 9) % 12) + 2) / 5
                + gd - 34840408;
        return d - (gy + 100100 + (gm - 8) / 6) / 100 * 3 / 4 + 752;
    }
}
