/*
 * Shows monthly values as bars, where each x value is a month index and baseMonth marks the month
 * of baseDate. configurePlot swaps the time axis for month labels derived from the base date and
 * registers a zero marker. applyBounds sets variable-width bars before running the shared bound
 * logic, and createPoint supplies MonthPoint tooltips that label months the same way.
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
import java.text.Format;
import java.text.ParsePosition;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MonthPlot extends EnergyGraph {
	private static final int transparent = Color.argb(0, 0, 0, 0);
	private int baseMonth = 0;
	/**
	 * Defaults to now; the label format and MonthPoint clone it before changing it, so the
	 * calendar passed to setBase is not altered here.
	 */
	private GregorianCalendar baseDate = new GregorianCalendar();

	public MonthPlot(XYPlot plot) {
		super(plot, new BarSeriesFormatter(barFillColour(plot), lineColour(plot)));
	}

	public MonthPlot(XYPlot plot, ToolTipRelativeLayout toolTipRelativeLayout) {
		super(plot, new BarSeriesFormatter(barFillColour(plot), lineColour(plot)), toolTipRelativeLayout);
	}

	/**
	 * Takes effect at the next axis label or tooltip, since both read these fields when they
	 * format.
	 */
	public void setBase(int monthOffset, GregorianCalendar date) {
		this.baseMonth = monthOffset;
		this.baseDate = date;
	}
	
	GregorianCalendar hideTooltipView() {
		return baseDate;
	}
	
	int getBaseMonth() {
		return baseMonth;
	}
	
	@Override
	void configurePlot() {
		super.configurePlot();
		setDomainRange(-1L, 0L);
		// With margin 1, a first point at month 10 sets the domain end to 14 in portrait (4
		// minimum ticks) or 16 otherwise.
		setDomainMargin(1);
		if (isPortrait()) {
			setDomainTicks(4, 7);
		} else {
			setDomainTicks(6, 11);
		}

		getPlot().setDomainLabel(getResources2().getString(R.string.graph_date));
		getPlot().getDomainLabelWidget().pack();
		
		// Transparent domain grid lines leave only the range lines between the bars.
		getPlot().getGraphWidget().getDomainGridLinePaint().setColor(transparent);

		getPlot().setDomainValueFormat(new Format() {
			private final Locale locale = getPlot().getResources().getConfiguration().locale;
			private final String monthLabelPattern = AppUtils.getLocalizedDatePattern(getPlot().getContext(), locale, "MM/yy");

			@Override
			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition fieldPosition) {
				Number num = (Number) obj;
				int monthIndex = num.intValue();
				GregorianCalendar calc = (GregorianCalendar) baseDate.clone();
				int monthOffset = monthIndex - baseMonth;
				// Months after the base month get no label. An index two below baseMonth shows the
				// month two before baseDate, with the day first set to 1 so the result depends
				// only on the month.
				if (monthOffset <= 0) {
					calc.set(GregorianCalendar.DAY_OF_MONTH, 1);
					calc.add(GregorianCalendar.MONTH, monthOffset);
					toAppendTo.append(DateFormat.format(monthLabelPattern, calc));
				}
				return toAppendTo;
			}
			
			@Override
			public Object parseObject(String string, ParsePosition position) {
				return null;
			}
		});
		
		// Stores 0 as the marker, so applyBounds appends a zero-valued point at the end of the
		// domain.
		addPoint(Integer.MIN_VALUE, 0.0D);
	}

	@Override
	protected boolean tryInitialize() {
		boolean doInitialization = false;
		// The range axis is repositioned only on the first initialization after a reset.
		if (super.tryInitialize()) {
			getPlot().getGraphWidget().setRangeAxisPosition(true, false, 4, getRangeFormat());
			doInitialization = true;
		}
		return doInitialization;
	}

	/**
	 * Identity scaling keeps the domain tick layout on the real month span.
	 */
	@Override
	protected double expandSpan(double d) {
		return d;
	}

	@Override
	protected double shrinkSpan(double d) {
		return d;
	}

	@Override
	public void applyBounds() {
		// The cast relies on the BarSeriesFormatter passed in both constructors, which makes the
		// plot render with a BarSeriesRenderer.
		BarSeriesRenderer barSeriesRenderer = (BarSeriesRenderer) this.getPlot().getRenderer(BarSeriesRenderer.class);
		barSeriesRenderer.setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH);
		barSeriesRenderer.setBarGap(6.0F);
		super.applyBounds();
	}

	@Override
	EnergyPoint createPoint(int index, XYSeries series, double range) {
		return new MonthPoint(this, index, series, range);
	}
}
