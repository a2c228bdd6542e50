// Stand-in of the host platform: date helpers.
package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    /**
     * Both null: true; one null: false; else whether both fall on the same calendar day.
     */
    public static boolean dayEquals(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return truncateDate(a).equals(truncateDate(b));
    }

    /**
     * b - a in milliseconds.
     */
    public static long dateDiff(Date a, Date b) {
        return b.getTime() - a.getTime();
    }

    /**
     * Midnight of the date's day; null stays null.
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
