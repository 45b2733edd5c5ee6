/*
 * Tooltip point for DailyGraph whose x text is the calendar day given by adding the point's offset
 * to the graph's reference date, formatted with the locale's day/month pattern.
 */
package au.com.daldarex.solar.android.graph;

import au.com.daldarex.solar.android.util.AppUtils;

import com.androidplot.xy.XYSeries;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DailyPoint extends EnergyPoint {
    /**
     * Kept so getXText reads the graph's current date each time, which means a later setDate is
     * reflected.
     */
    private final DailyGraph graph;
    private final Locale locale;
    private final String dateFormat;

    public DailyPoint(final DailyGraph graph, int pointNumber, XYSeries series, double distance) {
        super(graph.getPlot(), pointNumber, series, distance);
        this.graph = graph;
        locale = getContext().getResources().getConfiguration().locale;
        // The pattern is resolved once per point, with "dd/MM" passed as the fallback argument.
        dateFormat = AppUtils.getLocalizedDatePattern(getContext(), locale, "dd/MM");
    }

    @Override
    protected String getXText() {
        String line2 = "";
        int intValue = getXValue().intValue();
        GregorianCalendar fromDate = (GregorianCalendar) graph.getDate().clone();
        // A positive offset leaves the x text empty. A clone is shifted so the graph's date is not
        // touched.
        if (intValue <= 0) {
            fromDate.add(Calendar.DAY_OF_YEAR, intValue);
            line2 = android.text.format.DateFormat.format(dateFormat, fromDate).toString();
        }
        return line2;
    }
}
