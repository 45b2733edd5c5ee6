/*
 * Both public methods share one computation and differ only in the sign that puts the event before
 * or after solar transit. The method counts whole days since J2000 from the calendar's date and
 * shifts them by longitude. It then finds the transit and the hour angle at which the sun's centre
 * sits at -0.833 degrees altitude. Finally it converts the event to a local clock time.
 */
package au.com.daldarex.solar.android.util.sun;

import au.com.daldarex.solar.android.util.JulianDays;
import au.com.daldarex.solar.android.util.geo.GeoPoint;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Sunrise and sunset by the sunrise equation, as local times of day in the given time zone. Where
 * the sun does not rise, both events fall at solar noon; where it does not set, they lie half a
 * day either side of it.
 */
public class SunCalculator {
    private static final double J2000 = 2451545.0;

    public static SunEvent getSunrise(GregorianCalendar date, GeoPoint location, TimeZone timeZone, boolean inDaylightTime) {
        return getEvent(date, location, timeZone, inDaylightTime, -1);
    }

    public static SunEvent getSunset(GregorianCalendar date, GeoPoint location, TimeZone timeZone, boolean inDaylightTime) {
        return getEvent(date, location, timeZone, inDaylightTime, 1);
    }

    private static SunEvent getEvent(GregorianCalendar date, GeoPoint location, TimeZone timeZone, boolean inDaylightTime, int direction) {
        // Midnight UTC of the calendar's own date.
        GregorianCalendar midnight = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, milliseconds included, which set does not touch. Without it,
        // the current time's milliseconds would leak into the day count.
        midnight.clear();
        midnight.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        // Midnight UTC is a Julian date ending in .5, so the difference ends just above .5 and
        // ceil gives a whole day count: 0.5008 becomes 1.
        double n = Math.ceil(JulianDays.toJulianDay(midnight) - J2000 + 0.0008);
        double meanSolarTime = n - location.getLongitude() / 360.0;
        double anomaly = (357.5291 + 0.98560028 * meanSolarTime) % 360.0;
        double m = Math.toRadians(anomaly);
        double centre = 1.9148 * Math.sin(m) + 0.0200 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((anomaly + centre + 180.0 + 102.9372) % 360.0);
        double transit = J2000 + meanSolarTime + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);

        double declination = Math.asin(Math.sin(lambda) * Math.sin(Math.toRadians(23.4397)));
        double latitude = Math.toRadians(location.getLatitude());
        double cosHourAngle = (Math.sin(Math.toRadians(-0.833)) - Math.sin(latitude) * Math.sin(declination))
                / (Math.cos(latitude) * Math.cos(declination));
        // Clamping keeps acos defined: a value above 1 gives 0 degrees and a value below -1 gives
        // 180 degrees.
        double hourAngle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosHourAngle))));

        double julianEvent = transit + direction * hourAngle / 360.0;

        // Julian days start at noon UTC; shift to local clock time.
        double offsetHours = (timeZone.getRawOffset() + (inDaylightTime ? timeZone.getDSTSavings() : 0)) / 3600000.0;
        // Java's % keeps the sign, hence the correction below: a fraction of 0.1 is 2.4 h UTC;
        // with an offset of -5 that gives -2.6, which becomes 21.4.
        double hours = ((julianEvent + 0.5 - Math.floor(julianEvent + 0.5)) * 24.0 + offsetHours) % 24.0;
        if (hours < 0)
            hours += 24.0;

        // For example, 4.2525 h splits into hour 4, minutes 15.15, minute 15 and about 9 seconds.
        int hour = (int) Math.floor(hours);
        double minutes = (hours - hour) * 60.0;
        int minute = (int) Math.floor(minutes);
        return new SunEvent(hour, minute, (minutes - minute) * 60.0);
    }
}
