/*
 * Tooltip for one bar of a MonthPlot whose x text is a month label. It is computed like the plot's
 * axis labels, from the owner's current base month and base date.
 */
package au.com.daldarex.solar.android.graph;

import android.text.format.DateFormat;

import au.com.daldarex.solar.android.util.AppUtils;

import com.androidplot.xy.XYSeries;

import java.util.GregorianCalendar;
import java.util.Locale;

public class MonthPoint extends EnergyPoint {
	private final MonthPlot owner;
	private final Locale locale;
	private final String monthPattern;

	public MonthPoint(MonthPlot plot, int index, XYSeries series, double range) {
		super(plot.getPlot(), index, series, range);
		owner = plot;
		locale = getContext().getResources().getConfiguration().locale;
		monthPattern = AppUtils.getLocalizedDatePattern(getContext(), locale, "MM/yy");
	}
	
	@Override
	protected String getXText() {
		int monthIndex = getXValue().intValue();
		GregorianCalendar calc = (GregorianCalendar) owner.hideTooltipView().clone();
		int monthOffset = monthIndex - owner.getBaseMonth();
		String xText = "";
		// Indexes after the base month give an empty string; the localized pattern is resolved
		// once, when the point is created.
		if (monthOffset <= 0) {
			calc.set(GregorianCalendar.DAY_OF_MONTH, 1);
			calc.add(GregorianCalendar.MONTH, monthOffset);
			xText = DateFormat.format(monthPattern, calc).toString();
		}
		return xText;
	}
}
