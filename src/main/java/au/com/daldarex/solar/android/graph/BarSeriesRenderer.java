/*
 * Adds no behaviour to BarRenderer; the distinct type lets MonthPlot fetch it by class.
 */
package au.com.daldarex.solar.android.graph;

import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.XYPlot;

public class BarSeriesRenderer<T extends BarSeriesFormatter> extends BarRenderer<T> {
	public BarSeriesRenderer(XYPlot plot) {
		super(plot);
	}
}
