/*
 * Tooltip point for a weekly bar. It labels the bar with the first day of its week, using the same
 * arithmetic and the same localized dd/MM pattern as WeeklyGraph's axis so that the tooltip and
 * the bar label agree.
 */
package au.com.daldarex.solar.android.graph;

import android.text.format.DateFormat;

import au.com.daldarex.solar.android.util.AppUtils;

import com.androidplot.xy.XYSeries;

import java.util.GregorianCalendar;
import java.util.Locale;

public class WeeklyPoint extends EnergyPoint {
	private final WeeklyGraph graph;
	private final String dateFormat;
	private final Locale locale;
	
	public WeeklyPoint(WeeklyGraph weeklyGraph, int seriesIndex,
			XYSeries series, double closest) {
		super(weeklyGraph.getPlot(), seriesIndex, series, closest);
		graph = weeklyGraph;
		locale = getContext().getResources().getConfiguration().locale;
		dateFormat = AppUtils.getLocalizedDatePattern(getContext(), locale, "dd/MM");
	}

	@Override
	protected String getXText() {
		String descr = "";
		// x minus the graph's week offset gives the number of weeks back from the start date's
		// week; a positive result leaves the text empty.
		int dayOffset = getXValue().intValue();
		GregorianCalendar date = (GregorianCalendar) graph.getStartDate().clone();
		dayOffset -= graph.getWeekOffset();
		if (dayOffset <= 0) {
			date.set(GregorianCalendar.DAY_OF_WEEK, date
					.getFirstDayOfWeek());
			date.add(GregorianCalendar.WEEK_OF_YEAR, dayOffset);
			descr = DateFormat.format(dateFormat, date).toString();
		}
		return descr;
	}

}
