/*
 * Bar graph of energy per week. After weekOffset is subtracted, x values count weeks back from the
 * start date's week, with 0 for that week and negative values for earlier ones. setWeek supplies
 * the offset and start date, which the axis formatter and WeeklyPoint read when formatting, so
 * changes show on the next redraw. configurePlot sets the domain, hides vertical grid lines and
 * adds a placeholder point, and applyBounds sets bar widths before the base bounds are applied.
 */
package au.com.daldarex.solar.android.graph;

import android.graphics.Color;
import android.text.format.DateFormat;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;

import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WeeklyGraph extends EnergyGraph {
	private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);

	/**
	 * Subtracted from each x value before it is turned into a week; read by both the axis
	 * formatter and WeeklyPoint.
	 */
	private int weekOffset = 0;
	private GregorianCalendar startDate = new GregorianCalendar();

	public WeeklyGraph(XYPlot monthYarn) {
		super(monthYarn, new BarSeriesFormatter(barFillColour(monthYarn), lineColour(monthYarn)));
	}

	public WeeklyGraph(XYPlot monthYarn, ToolTipRelativeLayout tipLayout) {
		super(monthYarn, new BarSeriesFormatter(barFillColour(monthYarn), lineColour(monthYarn)),
				tipLayout);
	}

	/**
	 * Stores the calendar reference itself; the formatters clone it before changing any fields.
	 */
	public void setWeek(int weekOffset, GregorianCalendar startDate) {
		this.weekOffset = weekOffset;
		this.startDate = startDate;
	}

	GregorianCalendar getStartDate() {
		return startDate;
	}

	int getWeekOffset() {
		return weekOffset;
	}

	@Override
	void configurePlot() {
		super.configurePlot();
		setDomainRange(-1L, 0L);
		setDomainMargin(1);

		if (isPortrait()) {
			setDomainTicks(2, 8);
		} else {
			setDomainTicks(2, 8);
		}

		getPlot().setDomainLabel(getResources2().getString(R.string.graph_date));
		getPlot().getDomainLabelWidget().pack();

		getPlot().getGraphWidget().getDomainGridLinePaint().setColor(TRANSPARENT);

		// week graph displays actual dates as number axis.

		getPlot().setDomainValueFormat(new java.text.Format() {
			// The locale and date pattern are fixed once, when configurePlot runs.
			private final Locale locale = getPlot().getResources().getConfiguration().locale;
			private final String datePattern = AppUtils.getLocalizedDatePattern(getPlot().getContext(), locale, "dd/MM");

			// labels each bar with the first day of its week
			@Override
			public StringBuffer format(Object object, StringBuffer buffer,
					FieldPosition field) {
				// The value is a week index. With weekOffset 0, x = -2 moves to the first day of
				// the start date's week and then back two weeks. A result above 0 produces an
				// empty label.
				int dayOffset = ((Number) object).intValue();
				GregorianCalendar date = (GregorianCalendar) startDate.clone();
				dayOffset -= weekOffset;
				if (dayOffset <= 0) {
					date.set(GregorianCalendar.DAY_OF_WEEK,
							date.getFirstDayOfWeek());
					date.add(GregorianCalendar.WEEK_OF_YEAR, dayOffset);
					buffer = buffer.append(DateFormat.format(datePattern, date));
				}
				return buffer;
			}

			@Override
			public Object parseObject(String string, ParsePosition position) {
				return null;
			}
		});

		// initial placeholder point
		addPoint(Integer.MIN_VALUE, 0.0);
	}

	@Override
	protected boolean tryInitialize() {
		if (!super.tryInitialize()) {
			return false;
		}

		getPlot().getGraphWidget().setRangeAxisPosition(true, false, 4, getRangeFormat());

		return true;
	}

	/**
	 * Both span hooks return their input unchanged.
	 */
	@Override
	protected double expandSpan(double value) {
		return value;
	}

	@Override
	protected double shrinkSpan(double value) {
		return value;
	}

	/**
	 * Bars get variable width with a gap of 6 before the base bounds are applied.
	 */
	@Override
	public void applyBounds() {
		BarSeriesRenderer renderer = (BarSeriesRenderer) getPlot().getRenderer(
				BarSeriesRenderer.class);

		renderer.setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH);
		renderer.setBarGap(6);

		super.applyBounds();
	}

	@Override
	EnergyPoint createPoint(int seriesIndex, XYSeries series,
			double closest) {

		return new WeeklyPoint(this, seriesIndex, series, closest);
	}
}
