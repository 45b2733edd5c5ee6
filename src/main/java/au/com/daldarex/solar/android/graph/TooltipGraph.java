/*
 * Shared tooltip behaviour for graphs. When a layout is supplied, a single tap becomes a call to
 * showTooltipAt. That asks the subclass's findPoint for the nearest point and replaces any tooltip
 * on screen with a new one. The tooltip field holds at most one view, and hideTooltip, onDismiss
 * and clicking the tooltip all remove it. Static helpers convert plot values into screen pixels
 * for the subclasses' distance tests.
 */
package au.com.daldarex.solar.android.graph;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;
import au.com.daldarex.solar.android.util.tooltip.ToolTipView;

import com.androidplot.util.ValPixConverter;
import com.androidplot.xy.XYPlot;

public abstract class TooltipGraph implements ToolTipView.OnToolTipViewClickedListener {
    /**
     * The last search result, updated on every tap even when no layout is set.
     */
    private TooltipProvider selectedPoint = null;
    /**
     * The tooltip view currently shown, or null when none is shown.
     */
    private ToolTipView tooltip = null;
    private final ToolTipRelativeLayout tooltipLayout;

    protected TooltipGraph(ToolTipRelativeLayout tooltipLayout) {
        this.tooltipLayout = tooltipLayout;
    }

    protected final void attachTouchListener(final XYPlot plot) {
        // Without a layout no touch listener is attached, so taps never show tooltips.
        if (tooltipLayout != null) {
            final GestureDetector detector = new GestureDetector(plot.getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    showTooltipAt(new PointF(event.getX(), event.getY()));
                    return true;
                }

                public boolean onDown(MotionEvent event) {
                    // Returning true from onDown keeps the GestureDetector tracking the gesture,
                    // which it needs in order to report onSingleTapUp.
                    return true;
                }
            });
            plot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The detector's result is returned, so the plot consumes the touch events the
                    // detector handles.
                    return detector.onTouchEvent(motionEvent);
                }
            });
        }
    }

    public abstract void onSizeChanged(int size);

    protected abstract void onHeightChanged(int height);

    public final void setHeight(int height) {
        // The subclass hook runs first, then the layout's minimum height is set to the same value.
        onHeightChanged(height);
        if (tooltipLayout != null) {
            tooltipLayout.setMinimumHeight(height);
        }
    }

    public void hideTooltip() {
        hideTooltipView();
    }

    /**
     * Removes the tooltip currently being displayed.
     */
    public void onDismiss() {
        hideTooltipView();
    }

    private void hideTooltipView() {
        if (tooltip != null) {
            tooltip.remove();
            tooltip = null;
        }
    }

    protected final void showTooltipAt(PointF selectedPointF) {
        // The search starts with no distance cap.
        selectedPoint = findPoint(selectedPointF, Double.MAX_VALUE);
        if (tooltipLayout != null) {
            if (selectedPoint == null) {
                if (tooltip != null) {
                    tooltip.remove();
                }
                tooltip = null;
            } else {
                // The old view is removed before the new one is created, so only one tooltip is
                // visible at a time.
                if (tooltip != null) {
                    tooltip.remove();
                }
                tooltip = selectedPoint.createTooltip(tooltipLayout);
                // Clicks on the new tooltip come back to onToolTipClicked.
                tooltip.setOnToolTipViewClickedListener(TooltipGraph.this);
            }
        }
    }

    protected static float toPixelX(XYPlot plot, Number valX) {
        // Maps a value linearly across the grid width and offsets it by the grid's left edge. For
        // example, with min 0, max 10, width 200 and left 30, the value 5 gives 100 + 30 = 130.
        return ValPixConverter.valToPix(
                valX.doubleValue(),
                plot.getCalculatedMinX().doubleValue(),
                plot.getCalculatedMaxX().doubleValue(),
                plot.getGraphWidget().getGridRect().width(),
                false)
                + plot.getGraphWidget().getGridRect().left;
    }

    protected static float toPixelY(XYPlot plot, Number valY) {
        // Flipped so that larger values sit higher on screen. For example, with min 0, max 100,
        // height 200 and top 10, the value 25 gives 150 + 10 = 160.
        return ValPixConverter.valToPix(
                valY.doubleValue(),
                plot.getCalculatedMinY().doubleValue(),
                plot.getCalculatedMaxY().doubleValue(),
                plot.getGraphWidget().getGridRect().height(),
                true)
                + plot.getGraphWidget().getGridRect().top;
    }

    @Override
    public void onToolTipClicked(ToolTipView toolTipView) {
        // The field is cleared only when the clicked view is the current one, so clicking a stale
        // view does not drop the reference to the tooltip on screen.
        if (tooltip == toolTipView) {
            tooltip = null;
        }
        toolTipView.remove();
    }

    public abstract void draw2(Canvas canvas, int width, int height);

    abstract TooltipProvider findPoint(PointF selectedPointF, double prevDistance);

}
