/*
 * Draws a yearly energy bar card. It reuses one YearlyGraph per inflated view, and on refresh it
 * either resets the graph to its title and bounds or works out a year range and builds a summary.
 * The static helpers turn a base calendar and a period count into January 1 range starts, where
 * each period spans getYearCount years. buildYearlySummary sums daily output energy into one
 * bucket per calendar year and folds in the current PV day total. It then plots the buckets and
 * returns the share text, which refreshData passes to sendShare along with the range.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterSeries;
import au.com.daldarex.solar.android.InverterAggregator;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.activities.AbstractFragment;
import au.com.daldarex.solar.android.activities.DateRangeHandler;
import au.com.daldarex.solar.android.graph.TooltipGraph;
import au.com.daldarex.solar.android.graph.YearlyGraph;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;

import com.androidplot.xy.XYPlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.Years;
import org.joda.time.LocalDate;

public class YearlyCard extends ChartCard<YearlyGraph> {
    /**
     * Optional graph title; when null, the graph's existing title is left unchanged.
     */
    private String label;

    public YearlyCard(Context context, DateRangeHandler owner, String label) {
        super(context, R.layout.yearly_card_inner_content, owner);
        this.label = label;
        applyCardBackground();
    }

    /**
     * Resolves the card_bkgrnd attribute against the owning activity's current theme, following
     * references, and uses the resulting resource id as the card background.
     */
    private void applyCardBackground() {
        TypedValue value = new TypedValue();
        getHandler().getActivity().getTheme().resolveAttribute(R.attr.card_bkgrnd, value, true);
        setBackgroundResourceId(value.resourceId);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // The holder is cached in the view tag, so a reused view keeps its YearlyGraph instead of
        // wrapping the same chart and tooltip layout again.
        Object tag = view.getTag();
        CardViewHolder holder;
        if (tag != null && tag instanceof CardViewHolder) {
            holder = (CardViewHolder) tag;
        } else {
            holder = new CardViewHolder();
            XYPlot chart = (XYPlot)view.findViewById(R.id.chart);
            ToolTipRelativeLayout toolTipLayout = (ToolTipRelativeLayout)view.findViewById(R.id.tooltipLayout);
            holder.content = new YearlyGraph(chart, toolTipLayout);
            view.setTag(holder);
        }
        setHolder(holder);
    }

    @Override
    protected void refreshData(boolean showOutput) {
        // Output is drawn only if the caller asks for it and every inverter series has an output
        // map; with no series at all, the flag stays as passed in.
        boolean hasOutput = showOutput;
        for (InverterSeries series : getAggregator().getInverterData()) {
            hasOutput = hasOutput && series.getOutputMap() != null;
        }

        final int days = ((DateRangeHandler)getHandler()).getDays();

        // Without output, the graph only gets its tooltip hidden, its title and its bounds, and
        // nothing is shared.
        if (!hasOutput) {
            getGraph().hideTooltip();
            if (label != null) {
                getGraph().setTitle(label);
            }
            getGraph().applyBounds();
        } else {
            // The shared range runs from the shifted period start up to the next period's start;
            // with five years, zero periods and a base in year Y, that is January 1 of Y-4 to
            // January 1 of Y+1.
            GregorianCalendar from = getRangeCalendar(new AbstractFragment.DateAdjuster() {
                @Override
                public GregorianCalendar adjust(GregorianCalendar calendar) {
                    return YearlyCard.getShiftedPeriodStart(YearlyCard.this.getContext(), calendar, days);
                }
            });
            GregorianCalendar to = getRangeCalendar(new AbstractFragment.DateAdjuster() {
                @Override
                public GregorianCalendar adjust(GregorianCalendar calendar) {
                    return YearlyCard.getPeriodStart(YearlyCard.this.getContext(), calendar, days);
                }
            });
            String message = buildYearlySummary(getContext(), getAggregator(), getGraph(), label,
                    from, getSettings().isUseInverterTime(),
                    getSettings().getTimeDifference());
            sendShare(from.getTime(), to.getTime(), "yearly", label, message);
        }
    }

    /**
     * Years per period: five when the application reports extended data, otherwise one.
     */
    public static int getYearCount(Context context) {
        OSApplication app = (OSApplication)context.getApplicationContext();
        return app.hasExtendedData() ? 5 : 1;
    }

    /**
     * Moves base to January 1 of its year, keeping its time of day, then back by (periodCount + 1)
     * * yearCount - 1 years; with five years and periodCount 0, the result is January 1 of Y-4, so
     * the period covers Y-4 through Y.
     */
    public static GregorianCalendar getShiftedPeriodStart(Context context, GregorianCalendar base, int periodCount) {
        GregorianCalendar ret = (GregorianCalendar)base.clone();
        ret.set(Calendar.DAY_OF_MONTH, 1);
        ret.set(Calendar.MONTH, 0);
        ret.add(Calendar.YEAR, -1 * (periodCount + 1) * getYearCount(context) + 1);
        return ret;
    }

    /**
     * Counts whole years from earliestDate to one millisecond before base as adjusted by
     * AppUtils.ceilCalendarField, compared as Joda local dates, then integer-divides by the year
     * count; with five years per period, seven whole years give one period.
     */
    public static int countPeriods(Context context, GregorianCalendar base, GregorianCalendar earliestDate) {
        GregorianCalendar adjBase = (GregorianCalendar)base.clone();
        AppUtils.ceilCalendarField(adjBase, Calendar.YEAR, 1);
        adjBase.add(Calendar.MILLISECOND, -1);
        return Years.yearsBetween(
                new LocalDate(earliestDate.getTimeInMillis()),
                new LocalDate(adjBase.getTimeInMillis())
        ).getYears() / getYearCount(context);
    }

    /**
     * One year before getShiftedPeriodStart, so with five years and periodCount 0 the result is
     * January 1 of Y-5.
     */
    public static GregorianCalendar getPreviousPeriodStart(Context context, GregorianCalendar base, int periodCount) {
        GregorianCalendar ret = getShiftedPeriodStart(context, base, periodCount);
        ret.add(Calendar.YEAR, -1);
        return ret;
    }

    /**
     * January 1 of base's year moved by 1 - yearCount * periodCount years: periodCount 0 gives
     * Y+1, and periodCount 1 with five years gives Y-4.
     */
    public static GregorianCalendar getPeriodStart(Context context, GregorianCalendar base, int periodCount) {
        GregorianCalendar ret = (GregorianCalendar)base.clone();
        ret.set(Calendar.DAY_OF_MONTH, 1);
        ret.set(Calendar.MONTH, 0);
        ret.add(Calendar.YEAR, -1 * getYearCount(context) * periodCount + 1);
        return ret;
    }

    /**
     * tgraph must be a YearlyGraph. The returned message holds the years from dateFrom to dateFrom
     * plus yearCount, plus the total, largest and smallest yearly energy.
     */
    public static String buildYearlySummary(Context context, InverterAggregator ia, TooltipGraph tgraph, String label,
                                            GregorianCalendar dateFrom, boolean graphInvTime, long graphTimeDiff) {
        YearlyGraph ygraph = (YearlyGraph)tgraph;
        ygraph.hideTooltip();

        if (label != null) {
            ygraph.setTitle(label);
        }

        ArrayList<Double> outputDayEnergy = new ArrayList<>();
        GregorianCalendar lastDate = null;
        // delta keeps the energy of the last day summed, so the current PV day can replace that
        // day below rather than be counted twice.
        double delta = 0;
        // sum the daily output energy into one entry per calendar year
        for (Date d : ia.getOutputDates()) {
            GregorianCalendar gDate = new GregorianCalendar();
            gDate.setTime(d);
            // When the graph is not in inverter time, each date is shifted by graphTimeDiff
            // milliseconds before its month and day are read.
            if (!graphInvTime) {
                gDate.setTimeInMillis(gDate.getTimeInMillis() + graphTimeDiff);
            }

            // A January 1 date opens a new year bucket. Before any bucket exists, the first date
            // after dateFrom also opens one, and earlier dates are skipped without touching
            // lastDate.
            if ((gDate.get(Calendar.MONTH) == 0 && gDate.get(Calendar.DAY_OF_MONTH) == 1) ||
                    (outputDayEnergy.isEmpty() && gDate.after(dateFrom))) {
                delta = ia.getOutputDayEnergyAt(d);
                outputDayEnergy.add(delta);
            } else if (!outputDayEnergy.isEmpty()) {
                int curYear = outputDayEnergy.size() - 1;
                delta = ia.getOutputDayEnergyAt(d);
                Double current = outputDayEnergy.get(curYear);
                outputDayEnergy.set(curYear, current + delta);
            } else {
                continue;
            }

            // Only dates that fed a bucket reach this point, so lastDate ends as the latest of
            // them.
            if (lastDate == null || gDate.after(lastDate)) {
                lastDate = (GregorianCalendar)gDate.clone();
            }
        }

        // With no first-history timestamp, gDate stays at the current time.
        GregorianCalendar gDate = new GregorianCalendar();
        if (ia.getFirstHistory() != null && ia.getFirstHistory().getTimestamp() != null) {
            gDate.setTime(ia.getFirstHistory().getTimestamp());
            if (!graphInvTime) {
                gDate.setTimeInMillis(gDate.getTimeInMillis() + graphTimeDiff);
            }
        }

        if (ia.getFirstHistory() != null && gDate.after(dateFrom)) {
            //add in current pv day if its date makes it in that spot
            gDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
            gDate.set(GregorianCalendar.MINUTE, 0);
            gDate.set(GregorianCalendar.SECOND, 0);
            gDate.set(GregorianCalendar.MILLISECOND, 0);
            gDate.add(GregorianCalendar.DAY_OF_YEAR, 1);
            gDate.add(GregorianCalendar.MILLISECOND, -1);

            GregorianCalendar lastYearDay = (GregorianCalendar)gDate.clone();
            lastYearDay.set(Calendar.DAY_OF_MONTH, 1);
            lastYearDay.set(Calendar.MONTH, 0);
            // Mid-year case: the PV day total is added to the latest bucket, and delta is taken
            // back if the loop already summed that same day; for example, bucket 400, delta 12.5
            // and PV total 13 give 400.5.
            if (gDate.after(lastYearDay) && !outputDayEnergy.isEmpty()) {
                int curYear = outputDayEnergy.size() - 1;
                double current = outputDayEnergy.get(curYear);
                current += ia.getPvDayEnergyTotal();
                if (gDate.get(GregorianCalendar.YEAR) == lastDate.get(GregorianCalendar.YEAR) &&
                        gDate.get(GregorianCalendar.DAY_OF_YEAR) == lastDate.get(GregorianCalendar.DAY_OF_YEAR)) {
                    //dont double these up
                    current -= delta;
                }
                outputDayEnergy.set(curYear, current);
            } else if (!outputDayEnergy.isEmpty() &&
                    gDate.get(GregorianCalendar.YEAR) == lastDate.get(GregorianCalendar.YEAR) &&
                    gDate.get(GregorianCalendar.DAY_OF_YEAR) == lastDate.get(GregorianCalendar.DAY_OF_YEAR)) {
                // January 1 that the loop already opened as a bucket: that day's energy is swapped
                // for the PV day total.
                double current = outputDayEnergy.get(outputDayEnergy.size() - 1);
                current -= delta;
                current += ia.getPvDayEnergyTotal();
                outputDayEnergy.set(outputDayEnergy.size() - 1, current);
            } else {
                // Otherwise the PV day starts a new bucket, and lastDate moves to it when it is
                // later.
                outputDayEnergy.add(ia.getPvDayEnergyTotal());
                if (lastDate != null) {
                    if (gDate.after(lastDate)) {
                        lastDate = (GregorianCalendar) gDate.clone();
                    }
                }
            }
        }

        // Offset of the first bucket within the full period: five years and three buckets give -2,
        // which is passed to setYear with lastDate.
        int curPos = (getYearCount(context) - outputDayEnergy.size()) * -1;
        ygraph.setYear(curPos, lastDate);
        // Points are plotted from x = -(yearCount - 1) upward, so with five years, three buckets
        // land at -4, -3 and -2.
        curPos = (getYearCount(context) - 1) * -1;
        double energySum = 0;
        double energyMax = 0;
        // -1 marks an unset minimum; the first bucket replaces it, and with no buckets it is
        // clamped to 0 below.
        double energyMin = -1;
        for (double mye : outputDayEnergy) {
            ygraph.addPoint(curPos++, mye * 1000);
            energySum += mye;
            if (mye > energyMax) {
                energyMax = mye;
            }
            if (mye < energyMin || energyMin < 0) {
                energyMin = mye;
            }
        }
        // Total and extremes are multiplied by 1000 only after the loop, matching the scaled
        // plotted values.
        energySum *= 1000;
        energyMax *= 1000;
        energyMin = energyMin < 0 ? 0 : energyMin;
        energyMin *= 1000;

        GregorianCalendar dateTo = (GregorianCalendar)dateFrom.clone();
        dateTo.add(GregorianCalendar.YEAR, YearlyCard.getYearCount(context));

        Locale locale = context.getResources().getConfiguration().locale;
        // Each value gets its digits and a unit string from Wh to GWh, chosen by its magnitude.
        String energyDigits = AppUtils.formatScaledDigits(energySum, energySum, 1);
        int energyUnit = AppUtils.selectByRange(R.string.unit_wh, R.string.unit_kwh,
                R.string.unit_mwh, R.string.unit_gwh, energySum);
        String energyMaxDigits = AppUtils.formatScaledDigits(energyMax, energyMax, 1);
        int energyMaxUnit = AppUtils.selectByRange(R.string.unit_wh, R.string.unit_kwh,
                R.string.unit_mwh, R.string.unit_gwh, energyMax);
        String energyMinDigits = AppUtils.formatScaledDigits(energyMin, energyMin, 1);
        int energyMinUnit = AppUtils.selectByRange(R.string.unit_wh, R.string.unit_kwh,
                R.string.unit_mwh, R.string.unit_gwh, energyMin);

        String datePattern = AppUtils.getLocalizedDatePattern(context, locale, "yyyy");
        String dateFromStr = DateFormat.format(datePattern, dateFrom).toString();
        String dateToStr = DateFormat.format(datePattern, dateTo).toString();

        // The yearly_share string takes the two years, then digits and unit for the total, maximum
        // and minimum, in that order.
        String msg = String.format(context.getResources().getString(R.string.yearly_share),
                dateFromStr, dateToStr,
                energyDigits, context.getResources().getString(energyUnit),
                energyMaxDigits, context.getResources().getString(energyMaxUnit),
                energyMinDigits, context.getResources().getString(energyMinUnit));

        // Bounds are applied only after every point has been added.
        ygraph.applyBounds();
        return msg;
    }
}
