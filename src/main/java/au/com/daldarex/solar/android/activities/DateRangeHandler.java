/*
 * Declares a callback for reporting a chosen date range with its labels, and a day-count query.
 */
package au.com.daldarex.solar.android.activities;

import java.util.Date;

public interface DateRangeHandler {
	public abstract void onRangeSelected(Date startDate, Date endDate, String tabDescription, String startDescription, String endDescription);

	public abstract int getDays();
}
