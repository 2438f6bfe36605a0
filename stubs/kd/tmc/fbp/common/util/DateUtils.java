// Stand-in for the shared treasury base library: date arithmetic and formatting (weeks start on Monday).
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    // d plus n days, time of day kept.
    public static Date getNextDay(Date d, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, n);
        return c.getTime();
    }

    public static Date getLastDay(Date d, int n) {
        return getNextDay(d, -n);
    }

    public static Date stringToDate(String s, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date '" + s + "' for pattern " + pattern, e);
        }
    }

    public static String formatString(Date d, String pattern) {
        return d == null ? null : new SimpleDateFormat(pattern).format(d);
    }

    // Today at 00:00.
    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    // The day boundaries below are at 00:00.
    public static Date getFirstDayOfWeek(Date d) {
        return toDate(toLocal(d).with(DayOfWeek.MONDAY));
    }

    public static Date getMaxWeekDate(Date d) {
        return toDate(toLocal(d).with(DayOfWeek.SUNDAY));
    }

    public static Date getNextWeekMonday(Date d) {
        return toDate(toLocal(d).with(DayOfWeek.MONDAY).plusWeeks(1));
    }

    public static Date getFirstDayOfMonth(Date d) {
        return toDate(toLocal(d).withDayOfMonth(1));
    }

    public static Date getMaxMonthDate(Date d) {
        LocalDate l = toLocal(d);
        return toDate(l.withDayOfMonth(l.lengthOfMonth()));
    }

    public static Date getFirstDateOfNextMonth(Date d) {
        return toDate(toLocal(d).withDayOfMonth(1).plusMonths(1));
    }

    // isStart: the day at 00:00:00.000; otherwise the day at 23:59:59.999 (an inclusive upper bound).
    public static Date getDataFormat(Date d, boolean isStart) {
        LocalDate l = toLocal(d);
        return isStart ? toDate(l) : new Date(toDate(l.plusDays(1)).getTime() - 1);
    }

    private static LocalDate toLocal(Date d) {
        return Instant.ofEpochMilli(d.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate l) {
        return Date.from(l.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
