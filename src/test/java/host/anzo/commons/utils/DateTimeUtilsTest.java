/*
 * Checks the date helpers on fixed local times built through the class's own epoch conversion, so
 * expected and actual values share one time zone.
 */
package host.anzo.commons.utils;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DateTimeUtilsTest {

    private static long at(int year, int month, int day, int hour, int minute) {
        return DateTimeUtils.toEpochMillis(LocalDateTime.of(year, month, day, hour, minute));
    }

    @Test
    void timeSpans() {
        // 01:30:15 is 3600 + 1800 + 15 = 5415 seconds; in minutes the 15 seconds are dropped,
        // giving 90; a text without the hour part yields -1.
        assertEquals(5415, DateTimeUtils.parseTimeSpan("01:30:15", TimeUnit.SECONDS));
        assertEquals(90, DateTimeUtils.parseTimeSpan("01:30:15", TimeUnit.MINUTES));
        assertEquals(-1, DateTimeUtils.parseTimeSpan("30:15", TimeUnit.SECONDS));
        assertEquals("01:02:05", DateTimeUtils.toTimeSpan(3725));
        // 90000 seconds is 25 hours, shown as 25 rather than wrapping to 00.
        assertEquals("25:00:00", DateTimeUtils.toTimeSpan(90000));
        // Both 0 and 7 map to Sunday.
        assertEquals(DayOfWeek.SUNDAY, DateTimeUtils.parseDay(0));
        assertEquals(DayOfWeek.MONDAY, DateTimeUtils.parseDay(1));
        assertEquals(DayOfWeek.SUNDAY, DateTimeUtils.parseDay(7));
    }

    @Test
    void nextTimes() {
        long morning = at(2026, 12, 17, 6, 30);
        assertEquals(at(2026, 12, 17, 7, 0), DateTimeUtils.getNextHourTime(morning));
        assertEquals(at(2026, 12, 17, 20, 15), DateTimeUtils.getNextHourTime(morning, 20, 15));
        // 05:00 has already passed at 06:30, so the result moves to 05:00 the next day.
        assertEquals(at(2026, 12, 18, 5, 0), DateTimeUtils.getNextHourTime(morning, 5, 0), "a passed hour moves to tomorrow");
        assertEquals(at(2026, 12, 18, 7, 0), DateTimeUtils.getNextDayHourTime(morning, 7));
        assertEquals(at(2026, 12, 18, 0, 0), DateTimeUtils.getNextDayStartTime(morning));
        assertEquals(at(2027, 1, 1, 0, 0), DateTimeUtils.getNextMonthStartTime(morning));
        assertEquals(at(2026, 12, 1, 0, 0), DateTimeUtils.getCurrentMonthStartTime(morning));
        // 2026-12-17 is a Thursday: the next Thursday is a week later.
        assertEquals(at(2026, 12, 24, 0, 0), DateTimeUtils.getNextDayStartTime(morning, DayOfWeek.THURSDAY));
        // From 06:30 to midnight is 17 hours 30 minutes; the passed time below truncates 6.5 hours
        // to 6.
        assertEquals(TimeUnit.HOURS.toMillis(17) + TimeUnit.MINUTES.toMillis(30), DateTimeUtils.getTimeToNextDayStart(morning));
        assertEquals(6, DateTimeUtils.getCurrentDayPassedTime(morning, TimeUnit.HOURS));
        // Hour 25 overflows into 01:00 of the next day.
        assertEquals(at(2026, 12, 18, 1, 0), DateTimeUtils.getCurrentDayHourTime(morning, 25));
    }

    @Test
    void daysAndFormatting() {
        assertTrue(DateTimeUtils.isSameDay(at(2026, 12, 17, 0, 1), at(2026, 12, 17, 23, 59)));
        assertFalse(DateTimeUtils.isSameDay(at(2026, 12, 17, 23, 59), at(2026, 12, 18, 0, 0)));
        assertEquals("2026-12-17 06:30:00", DateTimeUtils.getFormattedDateTime(LocalDateTime.of(2026, 12, 17, 6, 30)));
        // At epoch zero the EDT part reads four hours behind UTC and the CET part two hours ahead.
        assertTrue(DateTimeUtils.getInternationalTime(0L).endsWith(" / [EDT: 1969-12-31 20:00:00] / [CET: 1970-01-01 02:00:00]"));
        // A time already in the past gives 0 rather than a negative count.
        assertEquals(0, DateTimeUtils.getTimeTo(LocalDateTime.now().minusDays(1), TimeUnit.SECONDS));
    }
}
