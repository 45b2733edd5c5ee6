/*
 * Static helpers shared across the app: picking a kilo, mega or giga scale from a reference value
 * and formatting numbers in it, choosing a value by the same ranges, adapting a date pattern to
 * the device locale, comparing and snapping GregorianCalendar fields to block boundaries, and
 * opening the store listing of the pro package. The three range tests hold the only copies of the
 * 1200, 1200000 and 1200000000 thresholds, so formatScaledDigits and selectByRange always agree on
 * the unit for a given reference. The calendar snapping methods change their argument in place and
 * then call truncateCalendarField to clear every smaller field.
 */
package au.com.daldarex.solar.android.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class AppUtils {

	/**
	 * The comparisons are strict, so a reference of exactly 1200 stays in the unscaled range and
	 * 1201 is the first kilo value; the mega and giga tests work the same way.
	 */
	public static boolean isKiloRange( double value ) {
		return value > 1200;
	}

	public static boolean isMegaRange( double value ) {
		return value > 1200000;
	}

	public static boolean isGigaRange( double value ) {
		return value > 1200000000;
	}

	/**
	 * Calls formatScaledDigits with zero precision, so large scaled values print as whole numbers
	 * and values below ten units get one decimal.
	 */
	public static String formatScaled( double reference, double value ) {
		return formatScaledDigits( reference, value, 0 );
	}

	/**
	 * The reference picks the divisor and the value is what gets printed, so a column of values
	 * can share the unit of its largest one. Below ten scaled units precision+1 decimals are
	 * shown; otherwise precision decimals are shown, or a rounded integer when precision is 0. For
	 * example, reference 5000 with value 2345 prints 2.345 with one decimal as 2.3, while value
	 * 23456 rounds to 23. String.format uses the default locale, so the decimal separator follows
	 * the device.
	 */
	public static String formatScaledDigits( double reference, double value, int precision ) {

		String result;
		if( isGigaRange( reference ) )
			if( value < 10000000000.0 ) {
				result = String.format( "%." + String.valueOf( precision + 1 ) + "f", value / 1000000000.0 );
			}
			else {
				if( precision > 0 ) {
					result = String.format( "%." + String.valueOf( precision ) + "f", value / 1000000000.0 );
				}
				else {
					result = String.format( "%d", (long)Math.round( value / 1000000000.0 ) );
				}
			}
		else if( isMegaRange( reference ) )
			if( value < 10000000 ) {
				result = String.format( "%." + String.valueOf( precision + 1 ) + "f", value / 1000000.0 );
			}
			else {
				if( precision > 0 ) {
					result = String.format( "%." + String.valueOf( precision ) + "f", value / 1000000.0 );
				}
				else {
					result = String.format( "%d", (long)Math.round( value / 1000000.0 ) );
				}
			}
		else if( isKiloRange( reference ) )
			if( value < 10000 ) {
				result = String.format( "%." + String.valueOf( precision + 1 ) + "f", value / 1000.0 );
			}
			else {
				if( precision > 0 ) {
					result = String.format( "%." + String.valueOf( precision ) + "f", value / 1000.0 );
				}
				else {
					result = String.format( "%d", (long)Math.round( value / 1000.0 ) );
				}
			}
		else {
			// At or below 1200 the value is rounded to a whole number with no scaling, whatever
			// the precision.
			result = String.format( "%d", (long)Math.round( value ) );
		}
		return result;
	}

	/**
	 * Handy method to select between Wh (small), kWh (kilo), MWh (Mega), and GWh (Giga).
	 *
	 * @param small
	 * 		value to return for reference up to 1.2K.
	 * @param kilo
	 * 		value to return for reference up to 1.2M.
	 * @param mega
	 * 		value to return for reference up to 1.2G.
	 * @param giga
	 * 		value to return for any references more than 1.2G.
	 * @param reference
	 * 		value to decide which value to return.
	 * @return the value
	 * 		to match the reference.
	 */
	public static int selectByRange( int small, int kilo, int mega, int giga, double reference ) {

		// Starts from the giga choice and narrows downwards; a reference of 5000 returns the kilo
		// value, and exactly 1200 returns the small one.
		int r = giga;
		if( !isGigaRange( reference ) )
			if( isMegaRange( reference ) )
				r = mega;
			else if( isKiloRange( reference ) )
				r = kilo;
			else
				r = small;
		return r;
	}

	/**
	 * Converts the supplied date/time pattern to be locale specific and build specific. Uses
	 * <code>DateFormat.getBestDateTimePattern(Locale, String)</code> where available and
	 * <code>DateFormat.getDateFormatOrder(Context)</code> on pre API 18 Androids.
	 *
	 * @param context
	 * 		from which to get the date format from.
	 * @param locale
	 * 		to use for creating the pattern.
	 * @param pattern
	 * 		to convert
	 * @return the converted pattern
	 */
	public static String getLocalizedDatePattern( Context context, Locale locale, String pattern ) {

		String result;
		// On API 18 and later the platform builds the localized pattern; the branch below only
		// reorders the date fields already present in the pattern.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			// JB-MR2 introduces DateFormat.getBestDateTimePattern();
			result = DateFormat.getBestDateTimePattern( locale, pattern );
		}
		else {
			// prior to JB-MR2 the only API available was getDateFormatOrder().
			char[] dateFormatOrder = DateFormat.getDateFormatOrder( context );

			// the pattern's date characters in the locale's order.
			final List<Character> patternChars = new ArrayList<Character>();
			// the same characters in the order they appear in the pattern.
			final List<Character> compatibleChars = new ArrayList<Character>();
			{
				// patternChars keeps the letters from getDateFormatOrder that occur in the
				// pattern, in locale order. compatibleChars holds the same letters in the order
				// they first occur in the pattern. Both lists have equal length, and index i pairs
				// a pattern slot with the locale field for that slot.
				for( char c : dateFormatOrder )
					if( pattern.indexOf( c ) > -1 )
						patternChars.add( c );
				for( char c : pattern.toCharArray() )
					if( !compatibleChars.contains( c ) )
						if( patternChars.contains( c ) )
							compatibleChars.add( c );
			}

			// Each field letter is replaced by the locale letter for its slot, written once as a
			// run as long as that letter's span in the pattern (lastIndexOf minus indexOf plus
			// one), and other characters are copied. Example: pattern "MMM d" with order d, M, y
			// gives patternChars [d, M] and compatibleChars [M, d]. The first M emits "d", the
			// next two M are skipped because d is already written, the space is copied, and d
			// emits "MMM", giving "d MMM".
			final StringBuilder sb = new StringBuilder();
			for( char c : pattern.toCharArray() )
				if( !compatibleChars.contains( c ) ) {
					sb.append( c );
				}
				else {
					char ref = patternChars.get( compatibleChars.indexOf( c ) );
					if( sb.toString().indexOf( ref ) < 0 ) {
						int index = pattern.indexOf( ref );
						int last = pattern.lastIndexOf( ref );
						for( int i = 0; i <= last - index; ++i )
							sb.append( ref );
					}
				}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Returns true if both provided calendar are for the same day.
	 *
	 * @param first
	 * 		first calendar.
	 * @param second
	 * 		second calendar.
	 * @return true if both calendar are for the same day.
	 */
	public static boolean isSameDay( GregorianCalendar first, GregorianCalendar second ) {
		// Compares year and day of year in each calendar's own time zone, so two calendars for the
		// same instant in different zones can compare as different days.
		return first.get( Calendar.YEAR ) == second.get( Calendar.YEAR ) &&
				first.get( Calendar.DAY_OF_YEAR ) == second.get( Calendar.DAY_OF_YEAR );
	}

	/**
	 * Seconds and milliseconds are ignored, so 10:15:01 and 10:15:59 on the same day match.
	 */
	public static boolean isSameMinute( GregorianCalendar first, GregorianCalendar second ) {
		return isSameDay( first, second ) &&
				first.get( Calendar.HOUR_OF_DAY ) == second.get( Calendar.HOUR_OF_DAY ) &&
				first.get( Calendar.MINUTE ) == second.get( Calendar.MINUTE );
	}

	/**
	 * Compares the two dates and returns true if they are different. Handles the case where one or both
	 * dates are {@code null}.
	 *
	 * @param v1
	 * 		first date to compare, might be null.
	 * @param v2
	 * 		second date to compare, might be null.
	 * @return true if the two dates differ, false if they are the same (including if both are null).
	 */
	public static boolean isDateChanged( Date v1, Date v2 ) {
		boolean r;
		// Two nulls count as unchanged and one null against a date counts as changed; otherwise
		// Date.equals compares the millisecond instants.
		if( v1 == null )
			r = v2 != null;
		else
			r = v2 == null || !v1.equals( v2 );
		return r;
	}

	/**
	 * Compares the two dates and returns the one that is <b>after</b> the other. If <code>date1</code>
	 * is null, <code>date2</code> is returned; if <code>date2</code> is null or not after
	 * <code>date1</code>, <code>date1</code> is returned.
	 *
	 * @param date1
	 * 		first date to compare.
	 * @param date2
	 * 		second date to compare.
	 * @return the later of the two dates.
	 */
	public static Date laterDate( Date date1, Date date2 ) {
		// When both are non-null and equal, date1 is returned because date2 is not after it.
		return date1 != null ?
				date2 == null || !date2.after( date1 ) ? date1 : date2 :
				date2;
	}

	/**
	 * Rounds the {@code field} of the {@code tick} to the nearest multiple of {@code blockInterval},
	 * i.e. if the field is {@code 8} and the block is {@code 5}, then the result will be {@code 10}.
	 * Smaller fields than {@code field} are reset as per
	 * {@link #truncateCalendarField(GregorianCalendar, int)}, i.e. if {@code field} is
	 * {@link Calendar#HOUR_OF_DAY} then {@link Calendar#MINUTE} will be 0.
	 *
	 * @param tick
	 * 		the Calendar representing the current time.
	 * @param field
	 * 		Calendar field to round.
	 * @param blockInterval
	 * 		interval of the field to round to, i.e. round to the nearest interval of 3 minutes.
	 */
	public static void roundCalendarField( GregorianCalendar tick, int field, int blockInterval ) {
		// Moves the field by the difference between its nearest multiple and its current value.
		// Because add lets an overflow carry, minute 58 with block 5 rounds to 60 and becomes
		// minute 0 of the next hour before the smaller fields are cleared.
		tick.add( field, (int)( Math.round( ( (double)tick.get( field ) ) / blockInterval ) * blockInterval ) -
				tick.get( field ) );
		truncateCalendarField( tick, field );
	}

	/**
	 * Works like roundCalendarField but always moves down: minute 8 with block 5 becomes minute 5,
	 * and seconds and milliseconds become 0.
	 */
	public static void floorCalendarField( GregorianCalendar tick, int field, int blockInterval ) {
		tick.add( field, (int)( Math.floor( ( (double)tick.get( field ) ) / blockInterval ) * blockInterval ) -
				tick.get( field ) );
		truncateCalendarField( tick, field );
	}

	/**
	 * Rounds up to the next multiple and keeps times already on a boundary: 10:10:00.000 with a 5
	 * minute block stays 10:10. By contrast, 10:10:30 first becomes 10:10:00, which is before the
	 * clone taken here, so one more block is added to give 10:15.
	 */
	public static void ceilCalendarField( GregorianCalendar tick, int field, int blockInterval ) {
		GregorianCalendar tick0 = (GregorianCalendar)tick.clone();
		tick.add( field, (int)( Math.ceil( ( (double)tick.get( field ) ) / blockInterval ) * blockInterval ) -
				tick.get( field ) );
		truncateCalendarField( tick, field );
		// truncating the smaller fields may have moved it before the original time.
		if( tick.before( tick0 ) )
			tick.add( field, blockInterval );
	}

	/**
	 * Resets the fields of {@code tick} that are smaller than {@code field} to their minimum.
	 */
	public static void truncateCalendarField( GregorianCalendar tick, int field ) {
		// cases fall through on purpose so that every smaller field is reset.
		switch( field ) {
			// The first pass handles date-level fields: YEAR resets the month and, falling into
			// the MONTH case, the day of month, while WEEK_OF_YEAR moves to the calendar's first
			// day of the week.
			case Calendar.YEAR:
				tick.set( Calendar.MONTH, tick.getMinimum( Calendar.MONTH ) );
			case Calendar.MONTH:
				tick.set( Calendar.DATE, tick.getMinimum( Calendar.DATE ) );
				break;
			case Calendar.WEEK_OF_YEAR:
				tick.set( Calendar.DAY_OF_WEEK, tick.getFirstDayOfWeek() );
				break;
		}
		// The second pass clears the time of day. Every date-level field, including the ones
		// handled above, enters at the hour reset and falls through to milliseconds; HOUR or
		// HOUR_OF_DAY start at minutes, MINUTE at seconds and SECOND at milliseconds. Any other
		// field, such as MILLISECOND, leaves tick unchanged.
		switch( field ) {
			case Calendar.YEAR:
			case Calendar.MONTH:
			case Calendar.WEEK_OF_YEAR:
			case Calendar.DATE:
			case Calendar.DAY_OF_YEAR:
			case Calendar.DAY_OF_WEEK:
			case Calendar.DAY_OF_WEEK_IN_MONTH:
				tick.set( Calendar.HOUR_OF_DAY, tick.getMinimum( Calendar.HOUR_OF_DAY ) );
			case Calendar.HOUR:
			case Calendar.HOUR_OF_DAY:
				tick.set( Calendar.MINUTE, tick.getMinimum( Calendar.MINUTE ) );
			case Calendar.MINUTE:
				tick.set( Calendar.SECOND, tick.getMinimum( Calendar.SECOND ) );
			case Calendar.SECOND:
				tick.set( Calendar.MILLISECOND, tick.getMinimum( Calendar.MILLISECOND ) );
		}
	}

	/**
	 * Tries the store app's market URI first; if no activity handles it, the same intent is
	 * retried with the store's web address. A second ActivityNotFoundException from that retry is
	 * not caught and reaches the caller.
	 */
	public static void openAppListing( Activity activity ) {
		// open the market place and show the Pro app.
		final Intent localIntent = new Intent( Intent.ACTION_VIEW );
		String appPackage = "au.com.daldarex.solar.pro";
		localIntent.setData( Uri.parse( "market://details?id=" + appPackage ) );
		try {
			activity.startActivity( localIntent );
		} catch( ActivityNotFoundException activityFNE ) {
			localIntent.setData( Uri.parse( "http://play.google.com/store/apps/details?id=" + appPackage ) );
			activity.startActivity( localIntent );
		}
	}

	/**
	 * Same flow as openAppListing, started from a framework android.app.Fragment rather than an
	 * Activity.
	 */
	public static void openAppListingFromFragment( Fragment fragment ) {
		// open the market place and show the Pro app.
		final Intent localIntent = new Intent( Intent.ACTION_VIEW );
		String appPackage = "au.com.daldarex.solar.pro";
		localIntent.setData( Uri.parse( "market://details?id=" + appPackage ) );
		try {
			fragment.startActivity( localIntent );
		} catch( ActivityNotFoundException activityFNE ) {
			localIntent.setData( Uri.parse( "http://play.google.com/store/apps/details?id=" + appPackage ) );
			fragment.startActivity( localIntent );
		}
	}
}
