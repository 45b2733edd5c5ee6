/*
 * Tooltip point for energy values. Its y text scales the value to one digit and adds a Wh, kWh,
 * MWh or GWh unit, both chosen from the point's own value rather than from the graph's range.
 */
package au.com.daldarex.solar.android.graph;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.AppUtils;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

class EnergyPoint extends PointTooltip {
    EnergyPoint(XYPlot plot, int pointNumber, XYSeries series, double distance) {
        super(plot, pointNumber, series, distance);
    }

    private String unitLabel(double maxY) {
        // Tests run from the largest unit down, so the largest matching unit wins; anything below
        // the kilo range falls back to Wh.
        return AppUtils.isGigaRange(maxY) ? getContext().getResources().getString(R.string.unit_gwh) : AppUtils.isMegaRange(maxY) ? getContext().getResources().getString(R.string.unit_mwh) : AppUtils.isKiloRange(maxY) ? getContext().getResources().getString(R.string.unit_kwh) : getContext().getResources().getString(R.string.unit_wh);
    }

    @Override
    protected String getYText() {
        long yVal = getYValue().longValue();
        // Both the truncated long and the full double are passed in, and the unit comes from the
        // same value, so the number and the label agree.
        return AppUtils.formatScaledDigits(getYValue().doubleValue(), yVal, 1) + unitLabel(getYValue().doubleValue());
    }
}
