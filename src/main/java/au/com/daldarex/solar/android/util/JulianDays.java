/*
 * Converts a Calendar's date and time-of-day fields, read in the calendar's own time zone, into a
 * fractional Julian day number.
 */
package au.com.daldarex.solar.android.util;

import java.util.Calendar;

/**
 * This class implements partial conversion of dates to Julian days.
 */
public class JulianDays {

	public static double toJulianDay( Calendar calendar ) {
		int y = calendar.get( Calendar.YEAR );
		int m = calendar.get( Calendar.MONTH ) + 1;
		int d = calendar.get( Calendar.DAY_OF_MONTH );
		int hours = calendar.get( Calendar.HOUR_OF_DAY );
		int minutes = calendar.get( Calendar.MINUTE );
		int seconds = calendar.get( Calendar.SECOND );

		// Only the sign of this value is used below: up to February 1900 it is negative and adds
		// one day, and later dates add nothing; for example, 1900-02 gives -0.5 and adds 1.
		double vJD_safe = 100 * y + m - 190002.5;
		vJD_safe = (
				367 * y - Math.floor( 7.0 * ( y + Math.floor( ( m + 9.0 ) / 12.0 ) ) / 4.0 ) + Math.floor( 275.0 * m / 9.0 ) +
						d + ( ( hours + ( minutes + ( seconds / 60.0 ) ) / 60.0 ) / 24.0 ) + 1721013.5
		) -
				0.5 * vJD_safe / Math.abs( vJD_safe ) + 0.5;
		return vJD_safe;
	}
}
