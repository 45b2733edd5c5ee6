/*
 * Line graph of power whose axis label, tick format and digit pattern follow the size of the range
 * end (W, kW, MW or GW). configurePlot sets a 0 to 100 range. tryInitialize picks the unit label
 * and installs a scaled formatter. findPoint answers touch lookups, and its PointF overload lets
 * DualGraphPanel match a sample by time alone.
 */
package au.com.daldarex.solar.android.graph;

import android.content.res.Resources.Theme;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;

import com.androidplot.LineRegion;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.text.FieldPosition;
import java.text.ParsePosition;

public class PowerGraph extends AbstractPlot {

	/**
	 * Resolves the power_line_colour attribute in a theme built for the plot's context to a colour
	 * resource, then loads that colour.
	 */
	protected static int getLineColour(XYPlot widget) {
		TypedValue tv = new TypedValue();
		Theme theme = UiUtils.createTheme(widget.getContext());
		theme.resolveAttribute(R.attr.power_line_colour, tv, true);
		int defaultColour = ContextCompat.getColor(widget.getContext(), tv.resourceId);
		return defaultColour;
	}

	public PowerGraph(XYPlot plot, ToolTipRelativeLayout tipLayout) {
		super(plot, new LineAndPointFormatter(getLineColour(plot), null, null, null), false,
				tipLayout);
	}

	public PowerGraph(XYPlot plot) {
		super(plot, new LineAndPointFormatter(getLineColour(plot), null, null, null), true, null);
	}

	@Override
	SimpleXYSeries createSeries() {
		return new SimpleXYSeries(getResources2().getString(R.string.graph_power));
	}

	boolean isKilowatts() {
		return AppUtils.isKiloRange(getRangeEnd());
	}

	boolean isMegawatts() {
		return AppUtils.isMegaRange(getRangeEnd());
	}

	boolean isGigawatts() {
		return AppUtils.isGigaRange(getRangeEnd());
	}

	/**
	 * Gives sample text whose packed width DualGraphPanel uses for margins. Within whichever unit
	 * applies, more than 120 units gives "000", more than 25 gives "00", and anything else gives
	 * "0.0". In the plain watts branch, a range end of 30 gives "00" and 150 gives "000".
	 */
	String getRangeFormatPattern() {
		return isGigawatts() ? (getRangeEnd() > 120000000000.0 ? "000"
				: (getRangeEnd() > 25000000000.0 ? "00" : "0.0"))
				: (isMegawatts() && !isGigawatts() ? (getRangeEnd() > 120000000 ? "000"
						: (getRangeEnd() > 25000000 ? "00" : "0.0"))
						: (isKilowatts() && !isMegawatts() ? (getRangeEnd() > 120000.0 ? "000"
								: (getRangeEnd() > 25000.0 ? "00" : "0.0"))
								: (getRangeEnd() > 120 ? "000"
										: (getRangeEnd() > 25 ? "00" : "0.0"))));
	}

	/**
	 * Returns false without touching labels when the base class is not ready. Otherwise the range
	 * label names the first unit that fits the range end, checked from GW down to W.
	 */
	@Override
	protected boolean tryInitialize() {
		if (!super.tryInitialize()) {
			return false;
		}

		if (isGigawatts()) {
			getPlot().setRangeLabel(
					getResources2().getString(
							R.string.graph_power_gw));
		} else if (isMegawatts()) {
			getPlot().setRangeLabel(
					getResources2().getString(
							R.string.graph_power_mw));
		} else if (isKilowatts()) {
			getPlot().setRangeLabel(
					getResources2().getString(
							R.string.graph_power_kw));
		} else {
			getPlot().setRangeLabel(getResources2().getString(R.string.graph_power_w));
		}

		getPlot().getRangeLabelWidget().pack();

		// Tick values are scaled against the range end at draw time, so labels follow later range
		// changes. Parsing is not supported and returns null.
		getPlot().setRangeValueFormat(new java.text.Format() {
			@Override
			public StringBuffer format(Object object, StringBuffer buffer,
					FieldPosition field) {
				long val = ((Number) object).longValue();
				return buffer.append(AppUtils.formatScaled(
						getRangeEnd(), val));
			}

			@Override
			public Object parseObject(String string, ParsePosition position) {
				return null;
			}
		});

		return true;

	}

	@Override
	void configurePlot() {
		super.configurePlot();
		setRangeStart(0L);
		setRangeEnd(100L);
		// fewer ticks defaulted for the power graph.
		setRangeTicks(4, 8);
	}

	/**
	 * Position-only lookup with no lastClosest limit: candidates are judged only by horizontal
	 * distance from pixelPoint, but the stored distance is measured from realPoint on both axes.
	 */
	PowerPoint findPoint(PointF pixelPoint, PointF realPoint) {
		return (PowerPoint) findClosestPoint(pixelPoint, realPoint, Double.MAX_VALUE, true);
	}

	@Override
	TooltipProvider findPoint(PointF pixelPoint, double lastClosest) {
		return findClosestPoint(pixelPoint, pixelPoint, lastClosest, false);
	}

	/**
	 * Scans every non-null sample of every series and skips a sample if its offset exceeds 40 dp
	 * (checking only x when positionOnly). Distance is |dx| + |dy| in pixels: a sample 10 px right
	 * and 30 px down scores 40, or 10 when position-only. The best sample must beat lastClosest,
	 * and the point then records its distance from realPoint.
	 */
	private TooltipProvider findClosestPoint(PointF pixelPoint, PointF realPoint,
			double lastClosest, boolean positionOnly) {
		PowerPoint retVal = null;
		// Touches outside the grid area never match.
		if (!getPlot().getGraphWidget().getGridRect().contains(pixelPoint.x, pixelPoint.y))
			return null;
		// only points closer than lastClosest are accepted
		double bestDistance = lastClosest;
		double xPixel, yPixel, pointDistance;
		// The touch is converted to data values so that both the touch and each sample go through
		// toPixelX/toPixelY the same way.
		Number xVal = getPlot().getXVal(pixelPoint);
		Number yVal = getPlot().getYVal(pixelPoint);
		float touchTolerance = PixelUtils.dpToPix(40);
		for (XYSeries series : getPlot().getSeriesSet()) {
			for (int k = 0; k < series.size(); k++) {
				Number pXValue = series.getX(k);
				Number pYValue = series.getY(k);
				if (pXValue != null && pYValue != null) {
					xPixel = LineRegion.measure(toPixelX(getPlot(), xVal),
							toPixelX(getPlot(), pXValue)).doubleValue();
					yPixel = LineRegion.measure(toPixelY(getPlot(), yVal),
							toPixelY(getPlot(), pYValue)).doubleValue();
					pointDistance = Math.abs(xPixel) + (positionOnly ? 0 : Math.abs(yPixel));
					if (xPixel > touchTolerance || xPixel < (-1 * touchTolerance)
							|| (!positionOnly && (yPixel > touchTolerance || yPixel < (-1 * touchTolerance)))) {
						continue;
					}
					if (pointDistance < bestDistance) {
						bestDistance = pointDistance;
						Number pXVal = getPlot().getXVal(realPoint);
						Number pYVal = getPlot().getYVal(realPoint);

						xPixel = LineRegion.measure(toPixelX(getPlot(), pXVal),
								toPixelX(getPlot(), pXValue)).doubleValue();
						yPixel = LineRegion.measure(toPixelY(getPlot(), pYVal),
								toPixelY(getPlot(), pYValue)).doubleValue();
						pointDistance = Math.abs(xPixel) + Math.abs(yPixel);

						retVal = new PowerPoint(getPlot(), k, series, pointDistance);
					}
				}
			}
		}
		return retVal;
	}

}
