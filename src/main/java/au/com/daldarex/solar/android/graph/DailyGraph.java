/*
 * Draws daily energy as bars over seven days that end at a reference date. Each x value is a day
 * offset from that date, from -6 up to 0. Axis labels and DailyPoint tooltips both turn an offset
 * back into a localized day/month string from the same shared date. The class also fixes the bar
 * style, the range-axis format and the span hooks on top of EnergyGraph.
 */
package au.com.daldarex.solar.android.graph;

import android.graphics.Color;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;

import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DailyGraph extends EnergyGraph {
    /**
     * A fully transparent colour, used below to hide the vertical domain grid lines.
     */
    private static final int transparent = Color.argb(0,0,0,0);

    public DailyGraph(XYPlot plot) {
        super(plot, new BarSeriesFormatter(barFillColour(plot), lineColour(plot)));
    }

    public DailyGraph(XYPlot plot, ToolTipRelativeLayout tooltipLayout) {
        super(plot, new BarSeriesFormatter(barFillColour(plot), lineColour(plot)), tooltipLayout);
    }

    /**
     * The day at offset 0, read by the label formatter and by DailyPoint through getDate. setDate
     * stores the caller's object itself, so changing it afterwards changes what the labels show.
     */
    private GregorianCalendar date = new GregorianCalendar();

    public void setDate(GregorianCalendar date) {
        this.date = date;
    }

    GregorianCalendar getDate() {
        return date;
    }

    @Override
    void configurePlot() {
        super.configurePlot();

        // Seven slots, -6 through 0; for example, x = -2 is labelled with the day two days before
        // date.
        setDomainRange(-6L, 0L);
        setDomainMargin(1);

        if (isPortrait()) {
            // Portrait gets smaller tick arguments than landscape.
            setDomainTicks(4, 7);
        } else {
            setDomainTicks(6, 11);
        }
        getPlot().setDomainLabel(getResources2().getString(R.string.graph_date));
        getPlot().getDomainLabelWidget().pack();
        getPlot().getGraphWidget().getDomainGridLinePaint().setColor(transparent);
        getPlot().setDomainValueFormat(new Format() {
            // The locale and date pattern are resolved once, when the formatter is created, not on
            // every label.
            private final Locale locale = getPlot().getResources().getConfiguration().locale;
            private final String dateFormat = AppUtils.getLocalizedDatePattern(getPlot().getContext(), locale, "dd/MM");
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                int intValue = ((Number) object).intValue();
                // The label works on a clone so the shared date is never moved. Offsets above 0
                // fall through and produce an empty label.
                GregorianCalendar toDate = (GregorianCalendar) date.clone();
                if (intValue <= 0) {
                    toDate.add(Calendar.DAY_OF_YEAR, intValue);
                    buffer.append(android.text.format.DateFormat.format(dateFormat, toDate));
                }
                return buffer;
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                // Parsing is not supported: labels are only ever formatted.
                return null;
            }
        });

        // Adds a zero-valued point at Integer.MIN_VALUE, far to the left of the -6..0 domain.
        addPoint(Integer.MIN_VALUE, 0);

    }


    @Override
    protected boolean tryInitialize() {
        if (!super.tryInitialize()) {
            return false;
        }

        // Runs after the superclass has set up the range, because getRangeFormat depends on the
        // current range end.
        getPlot().getGraphWidget().setRangeAxisPosition(true, false, 4, getRangeFormat());
        return true;
    }

    @Override
    protected double expandSpan(double maxX) {
        // Both span hooks return their input unchanged.
        return maxX;
    }

    @Override
    protected double shrinkSpan(double maxX) {
        return maxX;
    }

    @Override
    public void applyBounds() {

        // The cast needs a BarSeriesRenderer registered on the plot. The bar width style and gap
        // are set before super.applyBounds runs.
        BarSeriesRenderer renderer = (BarSeriesRenderer) getPlot().getRenderer(BarSeriesRenderer.class);
        renderer.setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH);
        renderer.setBarGap(6);
        super.applyBounds();
    }

    @Override
    EnergyPoint createPoint(int pointNumber, XYSeries series, double distance) {
        // Tooltips on this graph are DailyPoints, so they show a date instead of a raw x value.
        return new DailyPoint(this, pointNumber, series, distance);
    }
}
