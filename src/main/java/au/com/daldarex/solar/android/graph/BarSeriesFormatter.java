/*
 * A bar formatter whose renderer class and instance are both BarSeriesRenderer, so a plot using it
 * can look that renderer up by that class.
 */
package au.com.daldarex.solar.android.graph;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.XYPlot;

public class BarSeriesFormatter extends BarFormatter {
	BarSeriesFormatter(int fillColour, int lineColour) {
		super(fillColour, lineColour);
	}
	
	@Override
	public Class<? extends SeriesRenderer> getRendererClass() {
		return BarSeriesRenderer.class;
	}

	@Override
	public SeriesRenderer getRendererInstance(XYPlot plot) {
		return new BarSeriesRenderer<BarSeriesFormatter>(plot);
	}
}
