/*
 * Card that charts the daily energy of one month, chosen by moving back a number of months, set by
 * the host's getDays, from the resolved range date. refreshData first checks that every inverter
 * series has an output map. If any series lacks one, the chart only gets a month title and empty
 * bounds. Otherwise it works out the month's start and the next month's start, and buildShareText
 * fills the chart and builds the summary text. That text and the date range are then sent to the
 * host with the period "daily". buildShareText plots one value per matching day, with x indexes
 * that end at 0.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterAggregator;
import au.com.daldarex.solar.android.InverterSeries;
import au.com.daldarex.solar.android.activities.AbstractFragment;
import au.com.daldarex.solar.android.activities.DateRangeHandler;
import au.com.daldarex.solar.android.graph.DailyGraph;
import au.com.daldarex.solar.android.graph.TooltipGraph;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;

import com.androidplot.xy.XYPlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.Months;

public class DailyCard extends ChartCard<DailyGraph> {

    private String title;

    public DailyCard(Context context, DateRangeHandler host, String title) {
        super(context, R.layout.daily_card_inner_content, host);
        this.title = title;
        applyCardBackground();
    }

    /**
     * Resolves the theme's card_bkgrnd attribute to a resource id and uses it as the card
     * background.
     */
    private void applyCardBackground() {
        TypedValue outValue = new TypedValue();
        getFragment().getActivity().getTheme().resolveAttribute(R.attr.card_bkgrnd,
                outValue, true);
        setBackgroundResourceId(outValue.resourceId);
    }

    /**
     * Moves the copy to day 1 of its month, then back dayOffset months; the time of day is kept.
     * Example: 15 Mar with offset 2 gives 1 Jan.
     */
    public static GregorianCalendar monthStartOffset(GregorianCalendar c,
                                                     int dayOffset) {
        GregorianCalendar startCal = (GregorianCalendar) c.clone();
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        startCal.add(Calendar.MONTH, dayOffset * -1);
        return startCal;
    }

    /**
     * Moves a copy of c with AppUtils.ceilCalendarField on MONTH and then back one millisecond,
     * and counts the whole months from previousDate to that point with Joda-Time.
     */
    public static int monthsBetween(GregorianCalendar c,
                                    GregorianCalendar previousDate) {
        GregorianCalendar todayEndCal = (GregorianCalendar) c.clone(); //current month
        AppUtils.ceilCalendarField(todayEndCal, Calendar.MONTH, 1);
        todayEndCal.add(Calendar.MILLISECOND, -1);

        return Months.monthsBetween(new LocalDate(previousDate.getTimeInMillis()), new LocalDate(todayEndCal.getTimeInMillis())).getMonths();
    }

    /**
     * One month before monthStartOffset: 15 Mar with offset 0 gives 1 Feb.
     */
    public static GregorianCalendar previousMonthStart(GregorianCalendar c,
                                                      int dayOffset) {
        GregorianCalendar startCal = monthStartOffset(c, dayOffset);
        startCal.add(Calendar.MONTH, -1);
        return startCal;
    }

    /**
     * One month after monthStartOffset: 15 Mar with offset 0 gives 1 Apr. So monthStartOffset to
     * monthStartForward covers exactly one month.
     */
    public static GregorianCalendar monthStartForward(GregorianCalendar c,
                                                      int dayOffset) {
        GregorianCalendar startCal = (GregorianCalendar) c.clone();
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        startCal.add(Calendar.MONTH, dayOffset * -1 + 1);
        return startCal;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        CardViewHolder<DailyGraph> holder;

        // A recycled view carries its holder as a tag, so its DailyGraph is reused instead of
        // rebuilt.
        Object parentTag = view.getTag();
        if (parentTag != null && parentTag instanceof CardViewHolder) {
            holder = (CardViewHolder<DailyGraph>) parentTag;
        } else {
            holder = new CardViewHolder<>();
            XYPlot dayPlot = (XYPlot) view.findViewById(R.id.chart);

            ToolTipRelativeLayout tipLayout = (ToolTipRelativeLayout) view
                    .findViewById(R.id.tooltipLayout);
            holder.content = new DailyGraph(dayPlot, tipLayout);

            view.setTag(holder);
        }

        // setHolder sizes the graph and then triggers refreshData.
        setHolder(holder);
    }

    @Override
    protected void refreshData(boolean activePowerData) {

        // The flag stays true only if it was true and every series has an output map; with no
        // series it keeps its incoming value.
        for (InverterSeries iterator : getModel().getInverterData()) {
            if (activePowerData && iterator.getOutputMap() != null)
                activePowerData = true;
            else
                activePowerData = false;
        }
        // The fragment's getDays is used here as a month offset.
        final int days = ((DateRangeHandler) getFragment()).getDays();
        if (!activePowerData) {

            hasData().hideTooltip();

            // Inactive case: shows the month as a title and clears the plot bounds, without
            // sending anything to the host.
            GregorianCalendar date = getRangeCalendar(new AbstractFragment.DateAdjuster() {

                @Override
                public GregorianCalendar adjust(GregorianCalendar cal) {
                    cal.add(Calendar.MONTH, days * -1);
                    return cal;
                }
            });
            String monthYear = DateFormat.format(AppUtils.getLocalizedDatePattern(getFragment().getView().getContext(), getFragment().getResources().getConfiguration()
                    .locale, "MM/yy"
            ), date).toString();

            String title = monthYear;
            if (this.title != null) {

                title = this.title + " : " + monthYear;
            }
            hasData().setTitle(title);
            hasData().applyBounds();
        } else {
            // Start of the selected month and start of the next month, which are the bounds sent
            // with the share.
            GregorianCalendar date = getRangeCalendar(new AbstractFragment.DateAdjuster() {

                @Override
                public GregorianCalendar adjust(GregorianCalendar cal) {
                    return monthStartOffset(cal, days);
                }
            });

            GregorianCalendar rangeEnd = getRangeCalendar(new AbstractFragment.DateAdjuster() {

                @Override
                public GregorianCalendar adjust(GregorianCalendar cal) {
                    return monthStartForward(cal, days);
                }
            });

            String shareText = buildShareText(getContext(), getModel(), hasData(), title, date, getInverter().isUseInverterTime(), getInverter().getTimeDifference());

            sendShare(date.getTime(), rangeEnd.getTime(), "daily", title, shareText);
        }
    }

    // Fills the chart with the daily energy of the given month and returns the share text.
    public static String buildShareText(Context view, InverterAggregator model, TooltipGraph e, String title, GregorianCalendar date, boolean utc, long inverterOffset) {
        // totalEnergy and maxEnergy start at 0. minEnergy starts at -1, which means "no value yet".
        double totalEnergy = 0;
        double maxEnergy = 0;
        double minEnergy = -1;

        DailyGraph chart = (DailyGraph) e;

        chart.hideTooltip();

        Locale locale = view.getResources().getConfiguration().locale;
        String monthLabel = DateFormat.format(AppUtils.getLocalizedDatePattern(view, locale, "MMM yyyy"), date).toString();

        String tipString = title != null ? title + " : " + monthLabel : monthLabel;
        chart.setTitle(tipString);

        GregorianCalendar startDate = null;
        java.util.List<Double> data = new ArrayList<Double>();
        for (Date dataDate : model.getOutputDates()) {
            double dayEnergy;
            GregorianCalendar rangeDate = new GregorianCalendar();
            rangeDate.setTime(dataDate);

            if (!utc) rangeDate.setTimeInMillis(rangeDate.getTimeInMillis() + inverterOffset);
            if (rangeDate.get(Calendar.YEAR) == date.get(Calendar.YEAR) && rangeDate.get(Calendar.MONTH) == date.get(Calendar.MONTH)) {
                if (startDate == null || rangeDate.after(startDate))
                    startDate = (GregorianCalendar) rangeDate.clone();
                dayEnergy = model.getOutputDayEnergyAt(dataDate);
                data.add(dayEnergy);

            }
        }

        // The live history total for its day either replaces the last value or is appended, but
        // only when it falls in this month and is positive.
        if (model.getFirstHistory() != null && model.getFirstHistory().getTimestamp() != null) {
            //add or replace the latest day with the day total from the history
            GregorianCalendar endDate = new GregorianCalendar();
            endDate.setTime(model.getFirstHistory().getTimestamp());
            if (!utc) {
                endDate.setTimeInMillis(endDate.getTimeInMillis() + inverterOffset);
            }
            if (endDate.get(Calendar.YEAR) == date.get(Calendar.YEAR) && endDate.get(Calendar.MONTH) == date.get(Calendar.MONTH) && model.getPvDayEnergyTotal() > 0) {
                // Matching day of year and year with startDate means the latest data day is the
                // history day, so the last list entry is overwritten rather than duplicated.
                if (startDate != null && endDate.get(Calendar.YEAR) == startDate.get(Calendar.YEAR) && endDate.get(Calendar.DAY_OF_YEAR) == startDate.get(Calendar.DAY_OF_YEAR)) {
                    //only replace if data was already present for the 'final day'
                    data.set(data.size() - 1, model.getPvDayEnergyTotal());//last energy value from history is energy
                } else {
                    data.add(model.getPvDayEnergyTotal());
                }
                if (startDate == null || endDate.after(startDate))
                    startDate = (GregorianCalendar) endDate.clone();
            }
        }
        // startDate is null when no date matched.
        chart.setDate(startDate);
        // x indexes end at 0: three values plot at -2, -1 and 0.
        int i = 1 - data.size();
        for (double energy : data) {
            // Values are multiplied by 1000 before plotting and totalling; the unit choices below
            // start at Wh.
            chart.addPoint(i++, energy * 1000);
            totalEnergy += energy;
            if (energy > maxEnergy) maxEnergy = energy;
            // Because minEnergy starts at -1, the first value always becomes the minimum.
            if (energy < minEnergy || minEnergy < 0) minEnergy = energy;
        }

        // Example: values 2.5, 4.0 and 1.2 give a total of 7700, a max of 4000 and a min of 1200.
        totalEnergy = totalEnergy * 1000;
        maxEnergy = maxEnergy * 1000;
        // With no values, min is still -1 here and is clamped to 0, and max stays 0.
        minEnergy = (minEnergy < 0 ? 0 : minEnergy) * 1000;

        String totalTxt = AppUtils.formatScaledDigits(totalEnergy, totalEnergy, 1);
        int totalUnits = AppUtils.selectByRange(R.string.unit_wh, R.string.unit_kwh, R.string.unit_mwh, R.string.unit_gwh, totalEnergy);

        String maxTxt = AppUtils.formatScaledDigits(maxEnergy, maxEnergy, 1);
        int maxUnits = AppUtils.selectByRange(R.string.unit_wh, R.string.unit_kwh, R.string.unit_mwh, R.string.unit_gwh, maxEnergy);

        String lowTxt = AppUtils.formatScaledDigits(minEnergy, minEnergy, 1);
        int lowUnits = AppUtils.selectByRange(R.string.unit_wh, R.string.unit_kwh, R.string.unit_mwh, R.string.unit_gwh, minEnergy);

        String datePattern = AppUtils.getLocalizedDatePattern(view, locale, "MM/yyyy");
        // The daily_share string gets the month, then value and unit for the total, the highest
        // day and the lowest day.
        String shareText = String.format(view.getResources().getString(R.string.daily_share),
                DateFormat.format(datePattern, date).toString(),
                totalTxt, view.getResources().getString(totalUnits),
                maxTxt, view.getResources().getString(maxUnits),
                lowTxt, view.getResources().getString(lowUnits));
        chart.applyBounds();
        return shareText;
    }

}
