/*
 * Builds a tooltip for one point of an XYSeries. The x value, read as epoch milliseconds and shown
 * as hours and minutes, and the y value fill a two-line view, which is shown at the point's pixel
 * position inside the graph's grid rectangle. Both values are read from the series at the stored
 * index each time the tooltip is built, and subclasses can override the text methods.
 */
package au.com.daldarex.solar.android.graph;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.tooltip.TooltipBuilder;
import au.com.daldarex.solar.android.util.tooltip.TooltipBuilder.TooltipAnimation;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;
import au.com.daldarex.solar.android.util.tooltip.ToolTipView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.text.SimpleDateFormat;
import java.util.Date;

abstract class PointTooltip implements TooltipProvider {
	private final XYPlot plot;
	private final int index;
	private final XYSeries series;
	private final double pointValue;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	PointTooltip(XYPlot plot, int index, XYSeries series, double pointValue) {
		this.plot = plot;
		this.index = index;
		this.series = series;
		this.pointValue = pointValue;
	}

	protected Context getContext() {
		return plot.getContext();
	}

	/**
	 * The value passed to the constructor, kept apart from getYValue, which reads the series.
	 */
	public double getPointValue() {
		return pointValue;
	}

	protected final Number getYValue() {
		return this.series.getY(this.index);
	}

	protected String getYText() {
		return this.getYValue().toString();
	}

	protected final Number getXValue() {
		return this.series.getX(this.index);
	}

	protected String getXText() {
		Date date = new Date(this.getXValue().longValue());
		return this.timeFormat.format(date);
	}

	/**
	 * Converts the point's series coordinates to screen pixels, which become the tooltip's anchor.
	 */
	protected PointF getPixelPoint() {
		PointF point = new PointF();
		point.x = TooltipGraph.toPixelX(this.plot, this.series.getX(this.index));
		point.y = TooltipGraph.toPixelY(this.plot, this.series.getY(this.index));
		return point;
	}

	@Override
	public ToolTipView createTooltip(ToolTipRelativeLayout toolTipRelativeLayout) {
		// The view is inflated without a parent, and its two text fields receive the x and y text.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dual_tooltip, null);
		((TextView) view.findViewById(R.id.textView1)).setText(this.getXText());
		((TextView) view.findViewById(R.id.textView2)).setText(this.getYText());

		TooltipBuilder tooltipBuilder = new TooltipBuilder().withContentView(view).withColor(Color.LTGRAY).withShadow();
		return showTooltip(tooltipBuilder.withAnimationType(TooltipAnimation.FADE), toolTipRelativeLayout);
	}

	/**
	 * Kept separate so subclasses can change how the built tooltip is shown; it passes the grid
	 * rectangle along with the point's pixel position.
	 */
	ToolTipView showTooltip(TooltipBuilder tooltipBuilder, ToolTipRelativeLayout toolTipRelativeLayout) {
		return toolTipRelativeLayout.showToolTip(tooltipBuilder, plot, getPixelPoint(), plot.getGraphWidget().getGridRect());
	}
}
