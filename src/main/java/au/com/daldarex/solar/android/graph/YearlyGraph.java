/*
 * Bar graph of energy per year. After yearOffset is subtracted, x values count years back from the
 * start date's year. setYear provides the offset and start date, which the axis formatter reads at
 * format time. configurePlot sets up the domain, ticks and formatter and adds a placeholder point,
 * and applyBounds switches bars to variable width before the base bounds run.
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

public class YearlyGraph extends EnergyGraph {
	private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);

	private int yearOffset = 0;
	private GregorianCalendar startDate = new GregorianCalendar();

	public YearlyGraph(XYPlot yearYarn) {
		super(yearYarn, new BarSeriesFormatter(barFillColour(yearYarn), lineColour(yearYarn)));
	}

	public YearlyGraph(XYPlot yearYarn, ToolTipRelativeLayout tipLayout) {
		super(yearYarn, new BarSeriesFormatter(barFillColour(yearYarn), lineColour(yearYarn)),
				tipLayout);
	}

	/**
	 * Stores the calendar reference itself; the formatter clones it before changing any fields.
	 */
	public void setYear(int yearOffset, GregorianCalendar startDate) {
		this.yearOffset = yearOffset;
		this.startDate = startDate;
	}

	GregorianCalendar getStartDate() {
		return startDate;
	}

	int getYearOffset() {
		return yearOffset;
	}

	@Override
	void configurePlot() {
		super.configurePlot();
		setDomainRange(-1L, 0L);
		setDomainMargin(1);
		// Landscape allows more year labels (6 to 11) than portrait (4 to 7).
		if (isPortrait()) {
			setDomainTicks(4, 7);
		} else {
			setDomainTicks(6, 11);
		}

		getPlot().setDomainLabel(getResources2().getString(R.string.graph_date));
		getPlot().getDomainLabelWidget().pack();

		getPlot().getGraphWidget().getDomainGridLinePaint().setColor(TRANSPARENT);

		getPlot().setDomainValueFormat(new java.text.Format() {
			private final Locale locale = getPlot().getResources().getConfiguration().locale;
			private final String datePattern = AppUtils.getLocalizedDatePattern(getPlot().getContext(), locale, "yyyy");

			@Override
			public StringBuffer format(Object object, StringBuffer buffer,
					FieldPosition field) {
				// With yearOffset 0, x = -1 moves to 1 January of the start year and then back one
				// year, and the result is labelled with the localized yyyy pattern. A result above
				// 0 gives an empty label.
				int dayOffset = ((Number) object).intValue();
				GregorianCalendar date = (GregorianCalendar) startDate.clone();
				dayOffset -= yearOffset;
				if (dayOffset <= 0) {
					date.set(GregorianCalendar.DAY_OF_MONTH, 1);
					date.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
					date.add(GregorianCalendar.YEAR, dayOffset);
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

	@Override
	public void applyBounds() {
		BarSeriesRenderer renderer = (BarSeriesRenderer) getPlot().getRenderer(
				BarSeriesRenderer.class);

		renderer.setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH);
		renderer.setBarGap(6);

		super.applyBounds();
	}

	/**
	 * Tooltip points for this graph are built by YearLabelFormatter from the same index, series
	 * and distance.
	 */
	@Override
	EnergyPoint createPoint(int seriesIndex, XYSeries series,
			double closest) {
		return new YearLabelFormatter(this, seriesIndex, series, closest);
	}
}
