/*
 * Date helpers at day level. Most of them convert to LocalDate in the system default zone, so the
 * time of day is ignored. getDateAfterAddDays is the exception: it goes through Calendar and keeps
 * the time. The text helpers use the yyyy-MM-dd pattern.
 */
package kd.pccs.placs.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private static final String SHORT_DATE_PATTERN = "yyyy-MM-dd";

    private static LocalDate toLocalDate(Date date) {
        // The default zone decides the day, so the same instant can fall on different days on
        // machines with different zones.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 按天比较两个日期：早于返回-1，同一天返回0，晚于返回1
     */
    public static int compareByDay(Date date1, Date date2) {
        // signum turns the compareTo difference into exactly -1, 0 or 1.
        return Integer.signum(toLocalDate(date1).compareTo(toLocalDate(date2)));
    }

    /**
     * 日期加减自然日，时分秒不变
     */
    public static Date getDateAfterAddDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar rolls over month and year ends, so January 31 plus 1 gives February 1; negative
        // days go backward.
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /**
     * 两个日期相差的自然日天数（endDate - beginDate）
     */
    public static int getDaysBetweenTwoDate(Date beginDate, Date endDate) {
        // The result is negative when endDate is earlier; for example, March 4 to March 6 gives 2.
        return (int) ChronoUnit.DAYS.between(toLocalDate(beginDate), toLocalDate(endDate));
    }

    /**
     * 日期所在周的周日（周日为一周的第一天）
     */
    public static Date getThisWeekSunDay(Date date) {
        // A Sunday returns itself; for example, Wednesday 2024-03-06 gives 2024-03-03.
        LocalDate sunday = toLocalDate(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        return Date.from(sunday.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static String formatShortDate(Date date) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(SHORT_DATE_PATTERN).format(date);
    }

    public static Date parseShortDate(String text) {
        try {
            return new SimpleDateFormat(SHORT_DATE_PATTERN).parse(text);
        } catch (ParseException e) {
            // The offending text becomes the exception message.
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * "2024-03-05" 转为去掉前导零的月日 "3-5"
     */
    public static String monthDayClearZero(String shortDate) {
        // LocalDate.parse accepts only the ISO form with two-digit months and days, so "2024-3-5"
        // throws DateTimeParseException.
        LocalDate date = LocalDate.parse(shortDate);
        return date.getMonthValue() + "-" + date.getDayOfMonth();
    }
}
