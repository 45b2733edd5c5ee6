/*
 * Produces x-axis labels for a yearly energy graph. The point's x value is an integer year offset,
 * shifted by the owner's year offset, and applied to a copy of the owner's start date.
 * Non-positive results are shown as a year in the locale's pattern for "yyyy". The locale and the
 * date pattern are read once, in the constructor.
 */
package au.com.daldarex.solar.android.graph;

import android.text.format.DateFormat;

import au.com.daldarex.solar.android.util.AppUtils;

import com.androidplot.xy.XYSeries;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class YearLabelFormatter
    extends EnergyPoint
{
    private final YearlyGraph   owner;
    private final Locale        locale;
    private final String        datePattern;

    public
    YearLabelFormatter(
        final YearlyGraph       owner,
        int                     plotIndex,
        final XYSeries          series,
        double                  offset )
    {
        super( owner.getPlot(), plotIndex, series, offset );
        this.owner = owner;

        // The locale is taken from the configuration once, so a later locale change does not
        // update datePattern.
        locale = getContext().getResources().getConfiguration().locale;
        datePattern =
            AppUtils.getLocalizedDatePattern( getContext(), locale, "yyyy" );
    }

    @Override
    protected String
    getXText()
    {
        /*
         * Positive offsets get no label, others show the year
         */
        final int                   yearOffset = getXValue().intValue();

        // Cloned so that the set and add calls below leave the calendar returned by
        // owner.getStartDate() unchanged.
        GregorianCalendar           calendar =
            (GregorianCalendar)owner.getStartDate().clone();
        // Example: x value 3 with an owner year offset of 5 gives -2, which labels the start
        // date's year minus two; x value 6 gives 1, which is positive and gets no label.
        int                         year = yearOffset - owner.getYearOffset();
        String                      text;

        if ( year > 0 ) {
            text = "";
        }
        else {
            // Moves the date to 1 January before the years are added, so every label is computed
            // from the start of a year.
            calendar.set( Calendar.DATE, 1 );
            calendar.set( Calendar.MONTH, 0 );
            calendar.add( Calendar.YEAR, year );

            // DateFormat.format applies the localized year pattern to the adjusted calendar.
            text = DateFormat.format( datePattern, calendar ).toString();
        }

        return text;
    }
}
