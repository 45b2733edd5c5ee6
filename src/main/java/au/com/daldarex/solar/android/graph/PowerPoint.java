/*
 * Tooltip point for a power sample, showing the value with one digit and a unit chosen from the
 * value's own magnitude.
 */
package au.com.daldarex.solar.android.graph;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.AppUtils;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

class PowerPoint extends PointTooltip {

	PowerPoint(XYPlot plot, int index, XYSeries series, double pointDistance) {
		super(plot, index, series, pointDistance);
	}

	/**
	 * Checks GW first, then MW, then kW, and falls back to W.
	 */
	private String getUnitLabel(double yVal) {
		return AppUtils.isGigaRange(yVal) ? getContext().getResources().getString(
				R.string.unit_gw) : (AppUtils.isMegaRange(yVal) ? getContext().getResources()
				.getString(R.string.unit_mw) : (AppUtils.isKiloRange(yVal) ? getContext()
				.getResources().getString(R.string.unit_kw) : getContext().getResources().getString(
				R.string.unit_w)));
	}

	@Override
	protected String getYText() {
		long val = getYValue().longValue();
		return AppUtils.formatScaledDigits(getYValue().doubleValue(), val, 1)
				+ getUnitLabel(getYValue().doubleValue());
	}

}
