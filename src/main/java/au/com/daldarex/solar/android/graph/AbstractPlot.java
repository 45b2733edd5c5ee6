/*
 * Manages one androidplot XYPlot holding a single series. The constructor runs hideTooltip, which
 * clears the plot, resets the initialized flag, reapplies styling through configurePlot and
 * attaches a fresh series from createSeries. Callers then feed points with addPoint, which grows
 * the stored domain and range bounds, and call applyBounds, which turns those bounds into fixed
 * axis limits and tick steps via findTickLayout before redrawing. Subclasses supply the series and
 * can override configurePlot, tryInitialize and the span scaling hooks, while draw2 renders the
 * plot at a given size onto another canvas.
 */
package au.com.daldarex.solar.android.graph;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeriesFormatter;
import com.androidplot.xy.XYStepMode;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractPlot extends TooltipGraph {
	private final XYPlot plot;
	private final XYSeriesFormatter formatter;

	private SimpleXYSeries series = null;
	/**
	 * Cleared by hideTooltip and set by the first tryInitialize after it, so one-time setup behind
	 * tryInitialize reruns after each reset.
	 */
	private boolean initialized = false;
	private double domainStart = 0L;
	private double domainEnd = 1440L;
	private double rangeStart = 0L;
	private double rangeEnd = 0L;
	private int domainMinTicks = 4;
	private int domainMaxTicks = 8;
	private int rangeMinTicks = 4;
	private int rangeMaxTicks = 4;
	private int domainMargin = 5;
	private int rangeMargin = 0;
	/**
	 * Values above -1 mean a marker is pending; applyBounds then appends a point with this value
	 * at the right edge of the domain.
	 */
	private double markerValue = -1.0D;
	/**
	 * Read only in configurePlot, so a change takes effect at the next hideTooltip.
	 */
	private boolean compact = false;
	/**
	 * When set, isPortrait reports false and isLargeScreen reports true whatever the device.
	 */
	private final boolean tablet;
	
	AbstractPlot(XYPlot plot, XYSeriesFormatter formatter, boolean tablet, ToolTipRelativeLayout layout) {
		super(layout);
		this.plot = plot;
		this.formatter = formatter;
		this.tablet = tablet;
		
		// Runs the full reset, including configurePlot and createSeries, so the series exists
		// before any addPoint call.
		hideTooltip();
		attachTouchListener(this.plot);
	}
	
	public void setCompact(boolean compact) {
		this.compact = compact;
	}
	
	protected boolean isPortrait() {
		return !tablet && getPlot().getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	protected boolean isLargeScreen() {
		return tablet || UiUtils.isLargeScreen(getPlot().getContext());
	}
	
	/**
	 * Besides hiding the tooltip, this rebuilds the plot: the old series is removed, styling is
	 * reapplied and a new empty series is added, so all earlier points are dropped.
	 */
	@Override
	public final void hideTooltip() {
		super.hideTooltip();
		if(series != null) plot.removeSeries(series);
		plot.clear();
		initialized = false;
		configurePlot();
		series = createSeries();
		plot.addSeries(series, formatter);
	}
	
	@Override
	protected void onHeightChanged(int height) {
		getPlot().setMinimumHeight(height);
	}
	
	/**
	 * Passes the given value on as the plot's minimum width.
	 */
	@Override
	public void onSizeChanged(int fontSize) {
		getPlot().setMinimumWidth(fontSize);
	}

	/**
	 * The base class divides the domain bounds by three before tick layout and triples the span
	 * afterwards, so the domain span ends up a multiple of three; MonthPlot makes both hooks
	 * identities.
	 */
	protected double expandSpan(double d) {
		return 3.0D * d;
	}

	protected double shrinkSpan(double d) {
		return 0.3333333333333333D * d;
	}

	public void applyBounds() {
		tryInitialize();
		// Tick layout runs on a third of the domain and is scaled back up, so the domain ends at
		// domainStart plus three times the rounded span, and each step is that width divided by
		// the tick count.
		long[] domainTicks = findTickLayout(shrinkSpan(this.domainStart),
				shrinkSpan(this.domainEnd), this.domainMinTicks,
				this.domainMaxTicks);
		this.plot.setDomainBoundaries(Double.valueOf(this.domainStart),
				Double.valueOf(this.domainStart
						+ expandSpan(domainTicks[1])), BoundaryMode.FIXED);

		// Skipped when the tick count is zero; for the range, the long division below would throw
		// on a zero count.
		if (domainTicks[0] > 0L)
			this.plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL,
					expandSpan(domainTicks[1]) / domainTicks[0]);

		// For a range of 0 to 1440 with four ticks, findTickLayout gives {4, 1600}, so the axis
		// runs from 0 to 1600 in steps of 400; the step uses long division and drops any
		// remainder.
		long[] rangeTicks = findTickLayout(this.rangeStart, this.rangeEnd,
				this.rangeMinTicks, this.rangeMaxTicks);
		this.plot.setRangeBoundaries(Double.valueOf(this.rangeStart),
				Double.valueOf(this.rangeStart + rangeTicks[1]),
				BoundaryMode.FIXED);

		if (rangeTicks[0] > 0L)
			this.plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL,
					rangeTicks[1] / rangeTicks[0]);

		// The marker is added after the plot boundaries are fixed, so it does not widen them in
		// this call.
		if (this.markerValue > -1.0D) {
			addPoint(this.domainStart + expandSpan(domainTicks[1]),
					this.markerValue);
		}

		this.plot.redraw();
	}

	public final void setDomainRange(long domainStart, long domainEnd) {
		this.domainStart = domainStart;
		this.domainEnd = domainEnd;
	}

	public final void setRangeStart(long rangeStart) {
		this.rangeStart = rangeStart;
	}

	public final void setRangeEnd(long rangeEnd) {
		this.rangeEnd = rangeEnd;
	}
	
	double getRangeStart() {
		return rangeStart;
	}
	
	double getRangeEnd() {
		return rangeEnd;
	}

	public final void setDomainTicks(int domainMinTicks, int domainMaxTicks) {
		this.domainMinTicks = domainMinTicks;
		this.domainMaxTicks = domainMaxTicks;
	}

	public final void setRangeTicks(int rangeMinTicks, int rangeMaxTicks) {
		this.rangeMinTicks = rangeMinTicks;
		this.rangeMaxTicks = rangeMaxTicks;
	}

	public final void setDomainMargin(int domainMargin) {
		this.domainMargin = domainMargin;
	}

	public final void setTitle(String title) {
		this.plot.setTitle(title);
	}

	public final void addPoint(double domain, double range) {
		// A domain of Integer.MIN_VALUE only stores the marker value instead of adding a point
		if (domain == Integer.MIN_VALUE) {
			this.markerValue = range;
		} else {
			// The first point replaces any bounds set before it, and the domain end is pushed out
			// by domainMargin times domainMinTicks: domain 10 with margin 5 and 4 ticks gives an
			// end of 30. rangeMargin is never changed from 0, so the range starts as a single
			// value.
			if (this.series.size() == 0) {
				this.domainStart = domain;
				this.domainEnd = (domain + this.domainMargin * this.domainMinTicks);
				this.rangeStart = range;
				this.rangeEnd = (range + this.rangeMargin * this.rangeMinTicks);
			}
			this.series.addLast(Double.valueOf(domain), Double.valueOf(range));
			if (this.domainStart > domain)
				this.domainStart = domain;
			if (this.domainEnd < domain)
				this.domainEnd = domain;

			if (this.rangeStart > range) {
				this.rangeStart = range;
			}
			// The range end keeps 10% headroom above the largest value: a range of 200 raises it
			// to at least 220.
			if (this.rangeEnd < 1.1D * range)
				this.rangeEnd = (1.1D * range);
		}
	}

	XYPlot getPlot() {
		return this.plot;
	}
	
	Resources getResources2() {
		return getPlot().getContext().getResources();
	}

	abstract SimpleXYSeries createSeries();

	/**
	 * Returns true only on the first call after construction or hideTooltip; subclasses put
	 * one-time setup behind it.
	 */
	protected boolean tryInitialize() {
		boolean doInitialization = false;
		if (!this.initialized) {
			doInitialization = true;
			this.initialized = true;
		}
		return doInitialization;
	}

	void configurePlot() {
		if (Build.VERSION.SDK_INT >= 11) {
			getPlot().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// Default bounds, replaced as soon as the first point is added.
		setRangeStart(0L);
		setRangeEnd(1440L);
		
		// Portrait takes precedence over compact, and a tablet never counts as portrait, so
		// tablets go to the compact or default branch.
		if(isPortrait()) {
			setDomainTicks(4, 6);
		} else if(compact) {
			if(isLargeScreen()) {
				setDomainTicks(5, 8);
			} else {
				setDomainTicks(2, 4);
			}
		} else {
			setDomainTicks(6, 10);
		}
		setDomainMargin(5);
		// One zero-alpha fill is shared by the plot, graph widget, grid background and border, so
		// the plot shows whatever lies behind it.
		Paint transparent = new Paint();
		transparent.setAlpha(0);
		transparent.setStyle(Paint.Style.FILL);
		plot.setBackgroundPaint(transparent);
		plot.getGraphWidget().setBackgroundPaint(transparent);
		plot.getGraphWidget().setGridBackgroundPaint(transparent);
		plot.setBorderPaint(transparent);
		// The theme's secondary text colour is resolved to a resource and applied to every label,
		// grid line and origin line, so the plot follows the theme.
		TypedValue typedValue = new TypedValue();
		UiUtils.createTheme(plot.getContext()).resolveAttribute(
				android.R.attr.textColorSecondary, typedValue, true);
		int theme_color = ContextCompat.getColor(plot.getContext(), typedValue.resourceId);

		plot.getLegendWidget().getTextPaint().setColor(theme_color);
		plot.getTitleWidget().getLabelPaint().setColor(theme_color);
		plot.getDomainLabelWidget().getLabelPaint().setColor(theme_color);
		plot.getRangeLabelWidget().getLabelPaint().setColor(theme_color);
		plot.getGraphWidget().getDomainLabelPaint().setColor(theme_color);
		plot.getGraphWidget().getDomainGridLinePaint().setColor(theme_color);
		plot.getGraphWidget().getDomainOriginLabelPaint().setColor(theme_color);
		plot.getGraphWidget().getDomainOriginLinePaint().setColor(theme_color);
		plot.getGraphWidget().getRangeLabelPaint().setColor(theme_color);
		plot.getGraphWidget().getRangeGridLinePaint().setColor(theme_color);
		plot.getGraphWidget().getRangeOriginLabelPaint().setColor(theme_color);
		plot.getGraphWidget().getRangeOriginLinePaint().setColor(theme_color);
		
		plot.setDomainLabel(getResources2().getString(R.string.graph_time));
		plot.getDomainLabelWidget().pack();
		
		// Domain values are read as epoch milliseconds and shown as hours and minutes in the
		// default time zone; parseObject always returns null, so this format only formats.
		plot.setDomainValueFormat(new Format() {
			private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			
			@Override
			public StringBuffer format(Object obj, StringBuffer toAppendTo,
					FieldPosition pos) {
				Number num = (Number)obj;
				Date date = new Date(num.longValue());
				toAppendTo.append(timeFormat.format(date));
				return toAppendTo;
			}
			
			@Override
			public Object parseObject(String string, ParsePosition position) {
				return null;
			}
		});
		
		// Redraws once the plot has been laid out with non-zero bounds; a layout to all zeros is
		// ignored.
		plot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if(left != 0 || top != 0 || right != 0 || bottom != 0) {
					plot.redraw();
				}
			}
		});
		
	}

	/**
	 * Picks the tick count between the given bounds whose rounded span is the
	 * smallest one still covering the range. Returns {tick count, span}.
	 */
	static long[] findTickLayout(double start, double end,
			int minStepSize, int maxStepSize) {
		double delta = end - start;
		int roundDelta;
		int i = 0;
		int roundSteps = Integer.MAX_VALUE;
		int steps = -1;
		// Each candidate count i divides the span, rounds the per-tick interval up to one
		// significant digit and multiplies back; the smallest result that still covers delta wins,
		// and ties keep the lower count. If no count qualifies, the last pass picks maxStepSize. A
		// span below the tick count is raised to it, so a zero delta yields {maxStepSize,
		// maxStepSize}.
		for (i = minStepSize; i <= maxStepSize; i++) {
			double interval = delta / i;
			roundDelta = (int) (ceilToDigits(interval, 1) * i);
			if (((roundDelta < roundSteps) && (roundDelta >= delta))
					|| ((i == maxStepSize) && (steps == -1))) {
				steps = i;
				roundSteps = roundDelta;
				if (roundSteps < i) roundSteps = i;
			}
		}
		if (steps == -1) steps = maxStepSize;
		return new long[] { steps, roundSteps };
	}

	private static double ceilToDigits(double n, int digits) {
		// Zero returns early because its log10 is negative infinity. Otherwise n is rounded up to
		// the given significant digits: for 360 and one digit, log10 rounds up to 3, the scale is
		// 0.01, 3.6 rounds up to 4, and the result is 400.
		if (n == 0.0D) return 0.0D;
		int d = (int) Math.ceil(Math.log10(n < 0.0D ? -n : n));
		int power = digits - d;
		double magnitude = Math.pow(10.0D, power);
		long shifted = (long) Math.ceil(n * magnitude);
		return shifted / magnitude;
	}

	@Override
	public void draw2(Canvas canvas, int width, int height) {
		// The plot is laid out at the requested size, drawn into an offscreen ARGB bitmap and
		// copied onto the target canvas, and only then is the bitmap recycled; afterwards its
		// layout params are reset to fill the parent.
		getPlot().layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas2 = new Canvas(bitmap);
		getPlot().draw(canvas2);
		canvas.drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();
		getPlot().setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}
}
