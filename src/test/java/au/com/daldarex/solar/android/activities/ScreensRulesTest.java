/*
 * Checks the static range helpers of the six history cards against one fixed now. For pages 0 to
 * 3, each page must start where the next older page ends. It also pins what page 0 spans, and
 * checks that the day, month and week counters turn a past date back into the page that holds it.
 */
package au.com.daldarex.solar.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import au.com.daldarex.solar.android.cards.DailyCard;
import au.com.daldarex.solar.android.cards.EventsCard;
import au.com.daldarex.solar.android.cards.HourlyCard;
import au.com.daldarex.solar.android.cards.MonthlyCard;
import au.com.daldarex.solar.android.cards.WeeklyCard;
import au.com.daldarex.solar.android.cards.YearlyCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The paging and range rules of the history screens: page n is the range n steps back from now,
 * neighbouring pages meet without a gap or an overlap, and a date maps back to the page that shows
 * it (go to date). Sizes are the unpaid ones.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensRulesTest {
    /**
     * Only MonthlyCard and YearlyCard take a context in their range calls, and Robolectric
     * supplies the application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** Now: Wednesday 15 March 2023, 10:30. */
    private final GregorianCalendar now = new GregorianCalendar(2023, Calendar.MARCH, 15, 10, 30);

    private static String day(GregorianCalendar calendar) {
        // %tF is the ISO yyyy-MM-dd form, so dates compare as text with no time part.
        return String.format("%tF", calendar);
    }

    @Test
    public void neighbouringPagesMeetWithoutGapOrOverlap() {
        for (int page = 0; page < 4; page++) {
            // The start of page n is compared with the end of page n+1, one step older; for the
            // hourly card, page 1 ends at 2023-03-15 00:00, where page 0 begins.
            assertEquals(HourlyCard.dayStartOffset(now, page), HourlyCard.dayStartForward(now, page + 1));
            assertEquals(DailyCard.monthStartOffset(now, page), DailyCard.monthStartForward(now, page + 1));
            assertEquals(WeeklyCard.getWeekRangeStart(now, page), WeeklyCard.getWeekRangeEnd(now, page + 1));
            assertEquals(MonthlyCard.getMonthRangeStart(context, now, page), MonthlyCard.getMonthRangeEnd(context, now, page + 1));
            assertEquals(YearlyCard.getShiftedPeriodStart(context, now, page), YearlyCard.getPeriodStart(context, now, page + 1));
            assertEquals(EventsCard.firstOfMonthBack(now, page), EventsCard.firstOfMonthForward(now, page + 1));
        }
        // Page 0 holds now: today, this month, the last 8 weeks, the last 3 months, this year.
        assertEquals("2023-03-15", day(HourlyCard.dayStartOffset(now, 0)));
        // The end is exclusive, so page 0 runs from midnight today to midnight tomorrow.
        assertEquals("2023-03-16", day(HourlyCard.dayStartForward(now, 0)));
        assertEquals("2023-03-01", day(DailyCard.monthStartOffset(now, 0)));
        assertEquals("2023-04-01", day(DailyCard.monthStartForward(now, 0)));
        // 86400000 ms is one day, so page 0 must span exactly 56 days.
        assertEquals(8 * 7, (WeeklyCard.getWeekRangeEnd(now, 0).getTimeInMillis()
                - WeeklyCard.getWeekRangeStart(now, 0).getTimeInMillis()) / 86400000);
        assertEquals("2023-01-01", day(MonthlyCard.getMonthRangeStart(context, now, 0)));
        assertEquals("2023-04-01", day(MonthlyCard.getMonthRangeEnd(context, now, 0)));
        assertEquals("2023-01-01", day(YearlyCard.getShiftedPeriodStart(context, now, 0)));
        // Here getShiftedPeriodStart gives the page's start and getPeriodStart its exclusive end,
        // one whole calendar year.
        assertEquals("2024-01-01", day(YearlyCard.getPeriodStart(context, now, 0)));
    }

    @Test
    public void aDateMapsBackToThePageThatShowsIt() {
        // From 20 October 2022 the count is 11 days to the end of October, then 30, 31, 31 and 28
        // days, then 15 days of March: 146 in all. The months from October 2022 to March 2023 come
        // to five.
        GregorianCalendar date = new GregorianCalendar(2022, Calendar.OCTOBER, 20, 18, 0);
        // Hourly counts days back, Daily and Events months back, Weekly whole pages of 8 weeks.
        assertEquals(146, HourlyCard.daysBetween(now, date));
        assertEquals(5, DailyCard.monthsBetween(now, date));
        assertEquals(5, EventsCard.monthsBetween(now, date));
        // 146 days lies past two 56-day pages (112 days) and short of three (168); the next
        // assertion checks that page 2 holds the date, start inclusive and end exclusive.
        int weeklyPage = WeeklyCard.countWeeksBetween(now, date);
        assertEquals(2, weeklyPage);
        assertTrue(!date.before(WeeklyCard.getWeekRangeStart(now, weeklyPage))
                && date.before(WeeklyCard.getWeekRangeEnd(now, weeklyPage)));
        // A date in the future has no page.
        GregorianCalendar tomorrow = (GregorianCalendar) now.clone();
        // One day ahead of now gives -1, the value for no page.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(-1, HourlyCard.daysBetween(now, tomorrow));
    }
}
