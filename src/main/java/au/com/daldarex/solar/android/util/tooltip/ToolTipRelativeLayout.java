/*
 * showToolTip builds a ToolTipView from the builder and measures it. It converts the point from
 * plot pixels to this layout's pixels and clamps the position against the grid. It then adds the
 * bubble as a child and starts its appearance.
 */
package au.com.daldarex.solar.android.util.tooltip;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.androidplot.xy.XYPlot;

/**
 * Overlay over a plot that shows tooltip bubbles. A bubble is centred above the point it describes
 * and kept inside the plot's grid.
 */
public class ToolTipRelativeLayout extends RelativeLayout
{
	public ToolTipRelativeLayout(Context context)
	{
		super(context);
	}
	
	public ToolTipRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ToolTipRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Adds a bubble for the point, which is in the plot's pixels, as is the grid rectangle.
	 */
	public ToolTipView showToolTip(TooltipBuilder builder, XYPlot plot, PointF point, RectF gridRect)
	{
		ToolTipView toolTipView = new ToolTipView(getContext(), builder);
		// Measured unconstrained before it is added, so its natural size is known when placing it.
		toolTipView.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = toolTipView.getMeasuredWidth();
		int height = toolTipView.getMeasuredHeight();
		
		// The plot's offset inside this layout turns plot pixels into layout pixels.
		int[] plotLocation = new int[2];
		int[] layoutLocation = new int[2];
		plot.getLocationOnScreen(plotLocation);
		getLocationOnScreen(layoutLocation);
		float offsetX = plotLocation[0] - layoutLocation[0];
		float offsetY = plotLocation[1] - layoutLocation[1];
		
		// Centred horizontally on the point, with the bubble's bottom edge on the point.
		float x = offsetX + point.x - width / 2f;
		float y = offsetY + point.y - height;
		if (gridRect != null)
		{
			float maxX = offsetX + gridRect.right - width;
			// Keeps x inside the grid: with a grid from 10 to 110 and a width of 40, an x of -5
			// becomes 10 and 90 becomes 70. When the bubble is wider than the grid, the left edge
			// wins.
			x = Math.min(Math.max(x, offsetX + gridRect.left), Math.max(maxX, offsetX + gridRect.left));
			// Only the top is clamped, so a bubble never rises above the grid but may extend below
			// its bottom.
			y = Math.max(y, offsetY + gridRect.top);
		}
		
		addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		toolTipView.setX(x);
		toolTipView.setY(y);
		toolTipView.show();
		
		return toolTipView;
	}
}
