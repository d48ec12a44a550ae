/*
 * Static helpers that turn epoch milliseconds into wall-clock values in the JVM default zone and
 * back, format them, and compute scheduling targets such as today's or tomorrow's given hour, the
 * start of the next given weekday or the next month start. Most long-returning methods convert the
 * input to a LocalDateTime, truncate it to midnight, add days, hours or minutes, then attach the
 * default zone to get epoch milliseconds again, so results follow whatever the default zone is at
 * call time. Parameterless overloads just pass System.currentTimeMillis() or LocalDateTime.now().
 * The getTimeTo family subtracts the current instant from such a target and clamps the difference
 * at zero.
 */
package host.anzo.commons.utils;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class DateTimeUtils {

    public static final LocalDateTime MAX_SQL_DATE = LocalDateTime.of(2099, 1, 1, 0, 0, 0);

    /**
     * Immutable and thread-safe, so one shared instance serves every call; HH gives 24-hour time,
     * so 2:05 pm prints as 14:05:00 and no zone is shown.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Reads the value as wall-clock time in the JVM default zone; atZone keeps the earlier offset
     * in a daylight-saving overlap and shifts forward across a gap.
     */
    public static long toEpochMillis(@NotNull LocalDateTime localDateTime) {
        return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static @NotNull String getInternationalTime(long millis) {
        // Renders the same instant three times: in the default zone and at fixed offsets of minus
        // four and plus two hours from GMT, which stay the same all year.
        return "[SYS: " + LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(dateFormatter) + "]"
                + " / [EDT: " + LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.of("GMT-04:00")).format(dateFormatter) + "]"
                + " / [CET: " + LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.of("GMT+02:00")).format(dateFormatter) + "]";
    }

    public static @NotNull String getInternationalTime() {
        return getInternationalTime(System.currentTimeMillis());
    }

    public static @NotNull String getFormattedDateTime(@NotNull LocalDateTime localDateTime) {
        return localDateTime.format(dateFormatter);
    }

    public static boolean isSameDay(long date1, long date2) {
        LocalDateTime localDateTime1 = LocalDateTime.ofInstant(Instant.ofEpochMilli(date1), ZoneId.systemDefault());
        LocalDateTime localDateTime2 = LocalDateTime.ofInstant(Instant.ofEpochMilli(date2), ZoneId.systemDefault());
        // Compares calendar dates in the default zone, not a 24-hour distance: 23:59 and 00:01 of
        // the next day give false, while 00:01 and 23:59 of one day give true.
        return localDateTime1.toLocalDate().equals(localDateTime2.toLocalDate());
    }

    /**
     * Expects exactly three colon-separated fields read as hours, minutes and seconds; any other
     * count returns -1 and a non-numeric field throws NumberFormatException. Fields are not
     * range-checked, so "00:90:00" is 5400 seconds. Example: "01:30:05" gives 5405 seconds, which
     * TimeUnit.MINUTES truncates to 90.
     */
    public static int parseTimeSpan(@NotNull String timeSpan, TimeUnit unit) {
        String[] timeSpanData = timeSpan.split(":");
        if (timeSpanData.length == 3) {
            int resultSeconds = Integer.parseInt(timeSpanData[0]) * 60 * 60;
            resultSeconds += Integer.parseInt(timeSpanData[1]) * 60;
            resultSeconds += Integer.parseInt(timeSpanData[2]);
            return (int) unit.convert(resultSeconds, TimeUnit.SECONDS);
        } else {
            return -1;
        }
    }

    /**
     * Inverse of parseTimeSpan for whole seconds: 3725 gives "01:02:05". Hours are not wrapped at
     * 24, so 90000 gives "25:00:00".
     */
    public static String toTimeSpan(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
    }

    /**
     * Maps 0 and 7 both to Sunday and 1 to 6 to Monday through Saturday, since DayOfWeek.values()
     * starts at Monday; values below 0 or above 7 throw ArrayIndexOutOfBoundsException.
     */
    public static DayOfWeek parseDay(int day) {
        if (day == 0) return DayOfWeek.SUNDAY;
        return DayOfWeek.values()[day - 1];
    }

    public static LocalDateTime getLocalDateTime() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), ZoneId.systemDefault());
    }

    public static LocalDateTime getLocalDateTime(long epochTime) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochTime), ZoneId.systemDefault());
    }

    public static ZonedDateTime getZonedDateTime(long epochTime) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochTime), ZoneId.systemDefault());
    }

    public static LocalDate getLocalDate(long epochTime) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochTime), ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Milliseconds since the local midnight of the given instant, converted to timeUnit with
     * truncation; at 10:15:00 this is 36,900,000 ms, or 615 in minutes.
     */
    public static long getCurrentDayPassedTime(long timeInMillis, @NotNull TimeUnit timeUnit) {
        return timeUnit.convert(timeInMillis - getLocalDate(timeInMillis).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), TimeUnit.MILLISECONDS);
    }

    public static long getCurrentDayHourTime(long timeInMillis, int hour) {
        return getCurrentDayHourTime(timeInMillis, hour, 0);
    }

    /**
     * Always the given day, never rolled forward: at 18:30 asking for 08:00 still returns this
     * morning's 08:00. Because hour and minute are added to midnight rather than set, out-of-range
     * values roll over, so hour 25 gives 01:00 of the next day.
     */
    public static long getCurrentDayHourTime(long timeInMillis, int hour, int minute) {
        return getLocalDateTime(timeInMillis).withHour(0).withMinute(0).withSecond(0).withNano(0).plusHours(hour).plusMinutes(minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Midnight of the 1st in the default zone; atStartOfDay(zone) picks the first valid time if
     * midnight falls in a clock gap.
     */
    public static long getCurrentMonthStartTime(long timeInMillis) {
        LocalDate localDate = getLocalDate(timeInMillis);
        LocalDate currentMonthStartDay = LocalDate.of(localDate.getYear(), localDate.getMonth(), 1);
        return currentMonthStartDay.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static long getCurrentMonthStartTime() {
        return getCurrentMonthStartTime(System.currentTimeMillis());
    }

    public static long getNextHourTime(long timeInMillis, int hour, int minute) {
        return getNextHourTime(getLocalDateTime(timeInMillis), hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static long getNextHourTime(int hour, int minute) {
        return getNextHourTime(System.currentTimeMillis(), hour, minute);
    }

    /**
     * Returns today's hour:minute unless it lies strictly before dateTime, then the same time
     * tomorrow. At 18:30, asking for 20:00 gives today 20:00, asking for 18:00 gives tomorrow
     * 18:00, and asking for exactly 18:30 returns dateTime itself.
     */
    public static LocalDateTime getNextHourTime(@NotNull LocalDateTime dateTime, int hour, int minute) {
        LocalDateTime nextHour = dateTime.withHour(0).withMinute(0).withSecond(0).withNano(0).plusHours(hour).plusMinutes(minute);
        return nextHour.isBefore(dateTime) ? getNextDayHourTime(dateTime, hour, minute) : nextHour;
    }

    public static long getNextHourTime(long timeInMillis, int hour) {
        return getNextHourTime(timeInMillis, hour, 0);
    }

    /**
     * Asks for the next full hour; at 23:40 the hour becomes 24, which plusHours turns into the
     * following midnight, so no special case is needed.
     */
    public static long getNextHourTime(long timeInMillis) {
        LocalDateTime localDateTime = getLocalDateTime(timeInMillis);
        return getNextHourTime(timeInMillis, localDateTime.getHour() + 1, 0);
    }

    public static long getNextHourTime() {
        return getNextHourTime(System.currentTimeMillis());
    }

    /**
     * TemporalAdjusters.next moves strictly forward, so on a Monday asking for Monday yields
     * midnight of the Monday a week later.
     */
    public static long getNextDayStartTime(long timeInMillis, DayOfWeek dayOfWeek) {
        return getLocalDateTime(timeInMillis).with(TemporalAdjusters.next(dayOfWeek))
                .withHour(0).withMinute(0).withSecond(0).withNano(0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Delegates with 00:00, so the result is always tomorrow's midnight, even one millisecond
     * after today's.
     */
    public static long getNextDayStartTime(long timeInMillis) {
        return getNextDayHourTime(timeInMillis, 0, 0);
    }

    public static long getNextDayStartTime() {
        return getNextDayStartTime(System.currentTimeMillis());
    }

    /**
     * Unlike getNextHourTime, always targets tomorrow without checking whether today's hour is
     * still ahead.
     */
    public static long getNextDayHourTime(long timeInMillis, int hour) {
        return getLocalDateTime(timeInMillis).withHour(0).withMinute(0).withSecond(0).withNano(0)
                .plusDays(1).plusHours(hour).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }


    public static long getNextDayHourTime(int hour) {
        return getNextDayHourTime(System.currentTimeMillis(), hour);
    }

    public static long getNextDayHourTime(long timeInMillis, int hour, int minute) {
        return getLocalDateTime(timeInMillis).withHour(0).withMinute(0).withSecond(0).withNano(0)
                .plusDays(1).plusHours(hour).plusMinutes(minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static long getNextDayHourTime(int hour, int minute) {
        return getNextDayHourTime(System.currentTimeMillis(), hour, minute);
    }

    public static @NotNull LocalDateTime getNextDayHourTime(@NotNull LocalDateTime dateTime, int hour, int minute) {
        return dateTime.withHour(0).withMinute(0).withSecond(0).withNano(0)
                .plusDays(1).plusHours(hour).plusMinutes(minute);
    }

    public static long getNextMonthStartTime(long timeInMillis) {
        LocalDate localDate = getLocalDate(timeInMillis);
        // Starting from the 1st means plusMonths never has to clamp a day; December rolls into
        // January of the next year.
        LocalDate nextMonthDay = LocalDate.of(localDate.getYear(), localDate.getMonth(), 1).plusMonths(1);
        return nextMonthDay.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static long getNextMonthStartTime() {
        return getNextMonthStartTime(System.currentTimeMillis());
    }

    public static long getTimeToNextDayStart(long timeInMillis, DayOfWeek dayOfWeek) {
        // Milliseconds from the given instant to the next start of dayOfWeek, never negative; the
        // subtrahend converts timeInMillis to local time and back.
        return Math.max(0, getNextDayStartTime(timeInMillis, dayOfWeek) - getLocalDateTime(timeInMillis).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    public static long getTimeToNextDayStart(DayOfWeek dayOfWeek) {
        return getTimeToNextDayStart(System.currentTimeMillis(), dayOfWeek);
    }

    public static long getTimeToNextDayStart(long timeInMillis) {
        return Math.max(0, getNextDayStartTime(timeInMillis) - getLocalDateTime(timeInMillis).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    public static long getTimeToNextDayStart() {
        return getTimeToNextDayStart(System.currentTimeMillis());
    }

    public static long getTimeTo(@NotNull LocalDateTime dateTime, @NotNull TimeUnit timeUnit) {
        // Milliseconds between now and dateTime, both read in the default zone, clamped to zero
        // for past targets and truncated by timeUnit.convert, so a target 90 seconds ahead gives 1
        // in minutes.
        return timeUnit.convert(Math.max(0, dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()), TimeUnit.MILLISECONDS);
    }

    public static long getTimeToNextHour(int hour, int minute, @NotNull TimeUnit timeUnit) {
        // The target comes from getNextHourTime and so is not earlier than the first clock
        // reading; the clamp covers the second, later reading used for the subtraction.
        return timeUnit.convert(Math.max(0,
                        getNextHourTime(LocalDateTime.now(), hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()),
                TimeUnit.MILLISECONDS);
    }

}
