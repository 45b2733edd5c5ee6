/*
 * Base energy plot. It resolves its colours from the theme and picks a Wh, kWh, MWh or GWh unit
 * from the current range end. It sets the range label, tick format and left margin to match that
 * unit, and keeps the range starting at zero. For tooltips, findPoint and findPointAt share
 * searchNearest, which scans every series for the point closest to a touch in pixel terms and
 * wraps it through createPoint, which subclasses override.
 */
package au.com.daldarex.solar.android.graph;

import android.content.res.Resources.Theme;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;

import com.androidplot.LineRegion;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.FontUtils;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYSeriesFormatter;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class EnergyGraph extends AbstractPlot {
    /**
     * Each colour helper builds a theme from the plot's context, resolves one attribute to a
     * resource id, and loads that colour; the attribute must reference a colour resource.
     */
    protected static int lineColour(XYPlot plot) {
        TypedValue typedValue = new TypedValue();
        Theme ctw = UiUtils.createTheme(plot.getContext());
        ctw.resolveAttribute(R.attr.energy_line_colour, typedValue, true);
        return ContextCompat.getColor(plot.getContext(), typedValue.resourceId);
    }

    protected static int fillColour(XYPlot plot) {
        TypedValue typedValue = new TypedValue();
        Theme ctw = UiUtils.createTheme(plot.getContext());
        ctw.resolveAttribute(R.attr.energy_fill_colour, typedValue, true);
        return ContextCompat.getColor(plot.getContext(), typedValue.resourceId);
    }

    protected static int barFillColour(XYPlot plot) {
        TypedValue typedValue = new TypedValue();
        Theme ctw = UiUtils.createTheme(plot.getContext());
        ctw.resolveAttribute(R.attr.energy_bar_fill_colour, typedValue, true);
        return ContextCompat.getColor(plot.getContext(), typedValue.resourceId);
    }

    public EnergyGraph(XYPlot plot, ToolTipRelativeLayout tooltipLayout) {
        // The default formatter uses the theme's line colour and fill colour, with null for the
        // second and fourth arguments.
        this(plot, new LineAndPointFormatter(lineColour(plot), null, fillColour(plot), null), tooltipLayout);
    }

    public EnergyGraph(XYPlot plot) {
        this(plot, new LineAndPointFormatter(lineColour(plot), null, fillColour(plot), null));
    }

    public EnergyGraph(XYPlot plot, XYSeriesFormatter formatter, ToolTipRelativeLayout tooltipLayout) {
        // The constructor taking a layout forwards it with false; the one without passes true and
        // a null layout.
        super(plot, formatter, false, tooltipLayout);
    }

    public EnergyGraph(XYPlot plot, XYSeriesFormatter formatter) {
        super(plot, formatter, true, null);
    }

    @Override
    SimpleXYSeries createSeries() {
        return new SimpleXYSeries(getResources2().getString(R.string.graph_energy));
    }

    /**
     * These unit tests read the current range end, so their answers change whenever the bounds
     * change.
     */
    boolean isKilowatt() {
        return AppUtils.isKiloRange(getRangeEnd());
    }

    boolean isMegawatt() {
        return AppUtils.isMegaRange(getRangeEnd());
    }

    boolean isGigawatt() {
        return AppUtils.isGigaRange(getRangeEnd());
    }

    /**
     * Picks the number of digits from the range end measured in its unit. Example: in the kilo
     * branch, a range end of 60E3 is above 25E3 and gives "00", while 150E3 gives "000". Anything
     * up to 25 of the unit keeps "0.0".
     */
    String getRangeFormat() {
        String rangeFormat = "0.0";
        if (isGigawatt()) {
            // The same 120 and 25 thresholds apply in every branch, scaled to the unit; for
            // example, 0.12E12 is 120 × 1E9.
            if (getRangeEnd() > 0.12E12) {
                rangeFormat = "000";
            } else if (getRangeEnd() > 0.025E12) {
                rangeFormat = "00";
            }
        } else if (isMegawatt() && !isGigawatt()) {
            if (getRangeEnd() > 0.12E9) {
                rangeFormat = "000";
            } else if (getRangeEnd() > 0.025E9) {
                rangeFormat = "00";
            }
        } else if (isKilowatt() && !isMegawatt()) {
            if (getRangeEnd() > 120E3) {
                rangeFormat = "000";
            } else if (getRangeEnd() > 25E3) {
                rangeFormat = "00";
            }
        } else {
            if (getRangeEnd() > 120) {
                rangeFormat = "000";
            } else if (getRangeEnd() > 25) {
                rangeFormat = "00";
            }
        }
        return rangeFormat;
    }

    @Override
    protected boolean tryInitialize() {
        if (!super.tryInitialize()) {
            return false;
        }

        // Checks run from the largest unit down, so the label uses the largest unit that matches.
        if (isGigawatt()) {
            getPlot().setRangeLabel(getResources2().getString(R.string.graph_energy_gwh));
        } else if (isMegawatt()) {
            getPlot().setRangeLabel(getResources2().getString(R.string.graph_energy_mwh));
        } else if (isKilowatt()) {
            getPlot().setRangeLabel(getResources2().getString(R.string.graph_energy_kwh));
        } else {
            getPlot().setRangeLabel(getResources2().getString(R.string.graph_energy_wh));
        }
        getPlot().getRangeLabelWidget().pack();
        Paint labelPaint = getPlot().getRangeLabelWidget().getLabelPaint();
        Rect dimensions = FontUtils.getPackedStringDimensions(getPlot().getRangeLabel(), labelPaint);
        // The graph's left margin is set to the packed range label's height, bottom minus top.
        getPlot().getGraphWidget().setMarginLeft(dimensions.bottom - dimensions.top);

        getPlot().setRangeValueFormat(new Format() {
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                // The value is truncated to a long before scaling, so any fraction is dropped.
                long yVal = ((Number) object).longValue();
                // Values are scaled against the range end, not against themselves, so every tick
                // uses the unit shown in the range label.
                buffer.append(AppUtils.formatScaled(getRangeEnd(), yVal));
                return buffer;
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
        // Placeholder range from 0 to 100 until bounds are applied.
        setRangeStart(0);
        setRangeEnd(100);
        setRangeTicks(4, 8);
        getPlot().getGraphWidget().setPositionMetrics(new PositionMetrics(0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                0, YLayoutStyle.ABSOLUTE_FROM_CENTER, AnchorPosition.CENTER));

    }

    @Override
    public void applyBounds() {
        // The range start is forced back to 0 each time bounds are applied, even when the data
        // minimum is higher.
        setRangeStart(0);
        super.applyBounds();
    }

    EnergyPoint findPointAt(PointF start, PointF end) {
        // Vertical mode applies no distance cap. Only horizontal gaps count when choosing a point,
        // while the distance stored on the point is measured from end.
        return (EnergyPoint) searchNearest(start, end, Double.MAX_VALUE, true);
    }

    @Override
    TooltipProvider findPoint(PointF selectedPointF, double prevDistance) {
        // A tap uses the same point both to select and to measure distance.
        return searchNearest(selectedPointF, selectedPointF, prevDistance, false);
    }

    private TooltipProvider searchNearest(PointF selectedPointF, PointF focalPoint, double prevDistance, boolean vertical) {
        // Touches outside the grid rectangle return null without scanning.
        if (!getPlot().getGraphWidget().getGridRect().contains(selectedPointF.x, selectedPointF.y)) {
            return null;
        }

        Number selectedXValue = getPlot().getXVal(selectedPointF);
        Number selectedYValue = getPlot().getYVal(selectedPointF);

        EnergyPoint nearestPoint = null;
        double nearestDistanceX = 0;
        double nearestDistanceY = 0;

        // Points more than 40dp away horizontally from the touch are never chosen.
        final float maxGap = PixelUtils.dpToPix(40);

        for (XYSeries series : getPlot().getSeriesSet()) {
            for (int pointIndex = 0; pointIndex < series.size(); pointIndex++) {
                Number x = series.getX(pointIndex);
                Number y = series.getY(pointIndex);
                // Points with a missing x or y are skipped.
                if (x == null || y == null) {
                    continue;
                }
                double radiusX = LineRegion.measure(toPixelX(getPlot(), selectedXValue), toPixelX(getPlot(), x)).doubleValue();
                double radiusY = LineRegion.measure(toPixelY(getPlot(), selectedYValue), toPixelY(getPlot(), y)).doubleValue();
                // The sign of radiusY is flipped when the touch value is above the point's value;
                // in tap mode the -maxGap test below uses this sign to reject candidates.
                if (selectedYValue.doubleValue() > y.doubleValue()) {
                    radiusY *= -1.0d;
                }
                if (radiusX > maxGap || radiusX < -1.0f * maxGap) {
                    continue;
                }
                if (!vertical && radiusY < -1.0f * maxGap) {
                    continue;
                }
                // Candidates are capped by prevDistance. The tap measure is the horizontal plus
                // the vertical pixel gap, while vertical mode uses the horizontal gap alone.
                if (Math.abs(radiusX) + (vertical ? 0.0d : Math.abs(radiusY)) > prevDistance) {
                    continue;
                }
                Number xVal2 = getPlot().getXVal(focalPoint);
                Number yVal2 = getPlot().getYVal(focalPoint);
                double radiusX2 = LineRegion.measure(toPixelX(getPlot(), xVal2), toPixelX(getPlot(), x)).doubleValue();
                double radiusY2 = LineRegion.measure(toPixelY(getPlot(), yVal2), toPixelY(getPlot(), y)).doubleValue();
                if (selectedYValue.doubleValue() > y.doubleValue()) {
                    radiusY *= -1.0d;
                }
                // Distance is measured from the focal point and passed into the tooltip point.
                double distance = Math.abs(radiusX2) + Math.abs(radiusY2);
                // The first candidate is always taken. After that, a smaller radiusX wins. In tap
                // mode, a tie on radiusX goes to the smaller radiusY, but only if that point's
                // value is at or above the touch value.
                if (nearestPoint == null) {
                    nearestPoint = createPoint(pointIndex, series, distance);
                    nearestDistanceX = radiusX;
                    nearestDistanceY = radiusY;
                } else if (radiusX < nearestDistanceX) {
                    nearestPoint = createPoint(pointIndex, series, distance);
                    nearestDistanceX = radiusX;
                    nearestDistanceY = radiusY;
                } else if (!vertical && radiusX == nearestDistanceX && radiusY < nearestDistanceY && y.doubleValue() >= selectedYValue.doubleValue()) {
                    nearestPoint = createPoint(pointIndex, series, distance);
                    nearestDistanceX = radiusX;
                    nearestDistanceY = radiusY;
                }
            }
        }
        return nearestPoint;
    }

    /**
     * A factory hook, overridden by subclasses such as DailyGraph so the search returns their
     * point type.
     */
    EnergyPoint createPoint(int pointNumber, XYSeries series, double distance) {
        return new EnergyPoint(getPlot(), pointNumber, series, distance);
    }
}
