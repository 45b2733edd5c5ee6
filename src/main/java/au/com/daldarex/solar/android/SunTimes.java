/*
 * Finds the sunrise or sunset nearest to a given instant, either the next one or the previous one.
 * Each method clones the input, asks SunCalculator for the event on that calendar day, and turns
 * it into a timestamp with applyTime. If that timestamp is on the wrong side of the start, it
 * shifts the day by one and computes the event again. The daylight-saving flag is taken once from
 * the starting instant and reused for the shifted day.
 */
package au.com.daldarex.solar.android;

import au.com.daldarex.solar.android.util.geo.GeoPoint;
import au.com.daldarex.solar.android.util.sun.SunCalculator;
import au.com.daldarex.solar.android.util.sun.SunEvent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SunTimes {
    public static GregorianCalendar nextSunrise(GeoPoint location, GregorianCalendar fromWhen) {
        // The clone keeps the caller's calendar unchanged, because the day shift below modifies
        // proposalDate in place.
        GregorianCalendar proposalDate = (GregorianCalendar) fromWhen.clone();

        TimeZone timeZone = proposalDate.getTimeZone();
        // The flag comes from the starting instant and is reused even after moving a day, so a
        // shift across a daylight-saving change still uses the original flag.
        boolean inDaylightTime = timeZone.inDaylightTime(proposalDate.getTime());

        SunEvent nextSunrise = SunCalculator.getSunrise(proposalDate, location, timeZone, inDaylightTime);
        GregorianCalendar proposal = applyTime(proposalDate, nextSunrise);
        // Suppose the start is 07:00 and today's sunrise is 06:12: the proposal is earlier than
        // the start, so the day advances and tomorrow's sunrise is returned. If the start equals
        // sunrise exactly, after() is false and today's sunrise is kept.
        if (proposalDate.after(proposal)) {
            proposalDate.add(Calendar.DAY_OF_YEAR, 1);
            nextSunrise = SunCalculator.getSunrise(proposalDate, location, timeZone, inDaylightTime);
            proposal = applyTime(proposalDate, nextSunrise);
        }
        return proposal;
    }

    public static GregorianCalendar previousSunrise(GeoPoint location, GregorianCalendar fromWhen) {
        GregorianCalendar proposalDate = (GregorianCalendar) fromWhen.clone();

        TimeZone timeZone = proposalDate.getTimeZone();
        boolean inDaylightTime = timeZone.inDaylightTime(proposalDate.getTime());

        SunEvent nextSunrise = SunCalculator.getSunrise(proposalDate, location, timeZone, inDaylightTime);
        GregorianCalendar proposal = applyTime(proposalDate, nextSunrise);
        // A previous sunrise must be strictly before the start. At exactly sunrise time the day
        // steps back, so this returns yesterday's sunrise while nextSunrise returns today's.
        if (!proposalDate.after(proposal)) {
            proposalDate.add(Calendar.DAY_OF_YEAR, -1);
            nextSunrise = SunCalculator.getSunrise(proposalDate, location, timeZone, inDaylightTime);
            proposal = applyTime(proposalDate, nextSunrise);
        }
        return proposal;
    }

    public static GregorianCalendar nextSunset(GeoPoint location, GregorianCalendar fromWhen) {
        GregorianCalendar proposalDate = (GregorianCalendar) fromWhen.clone();

        TimeZone timeZone = proposalDate.getTimeZone();
        boolean inDaylightTime = timeZone.inDaylightTime(proposalDate.getTime());

        SunEvent nextSunset = SunCalculator.getSunset(proposalDate, location, timeZone, inDaylightTime);
        GregorianCalendar proposal = applyTime(proposalDate, nextSunset);
        // Same rule as nextSunrise: a sunset already past moves the search to tomorrow, and an
        // exact match is kept.
        if (proposalDate.after(proposal)) {
            proposalDate.add(Calendar.DAY_OF_YEAR, 1);
            nextSunset = SunCalculator.getSunset(proposalDate, location, timeZone, inDaylightTime);
            proposal = applyTime(proposalDate, nextSunset);
        }
        return proposal;
    }

    public static GregorianCalendar previousSunset(GeoPoint location, GregorianCalendar fromWhen) {
        GregorianCalendar proposalDate = (GregorianCalendar) fromWhen.clone();

        TimeZone timeZone = proposalDate.getTimeZone();
        boolean inDaylightTime = timeZone.inDaylightTime(proposalDate.getTime());

        SunEvent nextSunset = SunCalculator.getSunset(proposalDate, location, timeZone, inDaylightTime);
        GregorianCalendar proposal = applyTime(proposalDate, nextSunset);
        // Same rule as previousSunrise: the sunset must be strictly earlier than the start,
        // otherwise yesterday's is used.
        if (!proposalDate.after(proposal)) {
            proposalDate.add(Calendar.DAY_OF_YEAR, -1);
            nextSunset = SunCalculator.getSunset(proposalDate, location, timeZone, inDaylightTime);
            proposal = applyTime(proposalDate, nextSunset);
        }
        return proposal;
    }

    /**
     * Keeps the date fields of calendar and replaces its time of day with the event's time. For
     * 37.6 seconds, seconds becomes 37 and millis becomes round(0.6 × 1000) = 600. The
     * milliseconds are added rather than set, so a fraction that rounds to 1000 carries into the
     * next second.
     */
    private static GregorianCalendar applyTime(GregorianCalendar calendar, SunEvent time) {
        GregorianCalendar proposal = (GregorianCalendar) calendar.clone();
        proposal.set(Calendar.HOUR_OF_DAY, time.getHour());
        proposal.set(Calendar.MINUTE, time.getMinute());
        int seconds = (int) Math.floor(time.getSeconds());
        int millis = (int) Math.round((time.getSeconds() - seconds) * 1000);
        proposal.set(Calendar.SECOND, seconds);
        proposal.set(Calendar.MILLISECOND, 0);
        proposal.add(Calendar.MILLISECOND, millis);
        return proposal;
    }
}
