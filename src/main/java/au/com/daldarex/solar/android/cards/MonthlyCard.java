/*
 * Computes month-aligned paging windows and turns the aggregator's daily output into monthly
 * energy buckets for a chart card and its share summary. getMonthCount sets the page size to 12 or
 * 3 months. getMonthRangeStart and getMonthRangeEnd turn a reference calendar and a page index
 * into a start and an exclusive end. bindView keeps a MonthPlot in the view tag, and refreshData
 * must see an output map on every series before it builds dates. It then passes those dates
 * through buildShareText, which fills the plot, and through sendShare.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterAggregator;
import au.com.daldarex.solar.android.InverterSeries;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.activities.AbstractFragment;
import au.com.daldarex.solar.android.activities.DateRangeHandler;
import au.com.daldarex.solar.android.graph.MonthPlot;
import au.com.daldarex.solar.android.graph.TooltipGraph;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;

import com.androidplot.xy.XYPlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.joda.time.Years;
import org.joda.time.LocalDate;

public class MonthlyCard extends ChartCard<MonthPlot> {
    /**
     * Title applied to the plot when non-null; it is also passed to sendShare as the share label.
     */
    private String label;

    public MonthlyCard(Context context, DateRangeHandler handler, String label) {
        super(context, R.layout.monthly_card_inner_content, handler);
        this.label = label;
        // Reads the theme through getHandler(), so it runs after the super call that receives the
        // handler.
        applyCardBackground();
    }

    private void applyCardBackground() {
        TypedValue tv = new TypedValue();
        Theme t = getHandler().getActivity().getTheme();
        // With resolveRefs true, tv.resourceId holds the resource that the card_bkgrnd attribute
        // points to, and that id becomes the card background.
        t.resolveAttribute(R.attr.card_bkgrnd, tv, true);
        setBackgroundResourceId(tv.resourceId);
    }

    /**
     * Months shown per page: 12 when the application reports extended data, otherwise 3. The
     * application context must be an OSApplication or the cast throws.
     */
    public static int getMonthCount(Context context) {
        boolean extended = ((OSApplication)(context.getApplicationContext()))
            .hasExtendedData();
        if (extended)
            return 12;
        else
            return 3;
    }

    /**
     * Gives the first day of the earliest month on a page, keeping end's time of day. Example with
     * 12 months, end 15 Jun, page 0: day set to 1 Jun, then 1 - 12 = -11 months gives 1 Jul of the
     * previous year; page 1 adds -23 months instead.
     */
    public static GregorianCalendar getMonthRangeStart(Context context,
                                                       GregorianCalendar end,
                                                       int page) {
        GregorianCalendar start = (GregorianCalendar) end.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        int offset = getMonthCount(context);
        start.add(Calendar.MONTH, (-(page+1)*offset) + 1);
        return start;
    }

    /**
     * Rounds start up at the MONTH field through AppUtils and steps back one millisecond. It then
     * counts whole years from end's local date to that moment's date, so the result is negative
     * when that moment falls before end.
     */
    public static int countYearsBetween(GregorianCalendar start,
                                       GregorianCalendar end) {
        GregorianCalendar greg = (GregorianCalendar) start.clone();
        AppUtils.ceilCalendarField(greg, Calendar.MONTH, 1);
        // Step back one millisecond so it stays inside the previous period
        greg.add(Calendar.MILLISECOND, -1);
        LocalDate gs = new LocalDate(end.getTimeInMillis());
        LocalDate ge = new LocalDate(greg.getTimeInMillis());
        return Years.yearsBetween(gs, ge).getYears();
    }

    /**
     * One month before the page start, e.g. 1 Jul becomes 1 Jun.
     */
    public static GregorianCalendar getPreviousRangeStart(Context c,
                                                          GregorianCalendar end,
                                                          int page) {
        GregorianCalendar start = getMonthRangeStart(c, end, page);
        start.add(Calendar.MONTH, -1);
        return start;
    }

    /**
     * Exclusive end of a page: the first of the month after the page's last month. With 12 months
     * and end in June, page 0 gives +1 month (1 Jul) and page 1 gives -11 months, which equals
     * page 0's start, so pages tile without overlap.
     */
    public static GregorianCalendar getMonthRangeEnd(Context context,
                                                     GregorianCalendar end,
                                                     int page) {
        GregorianCalendar greg = (GregorianCalendar) end.clone();
        greg.set(Calendar.DAY_OF_MONTH, 1);
        int months = (-page * getMonthCount(context)) + 1;
        greg.add(Calendar.MONTH, months);
        return greg;
    }

    @Override
    public void bindView(ViewGroup parent, View v) {
        CardViewHolder<MonthPlot> ph = null;
        Object h = v.getTag();
        // A tag that is missing or of another type gets a new holder with a MonthPlot wrapping the
        // chart and tooltip views; otherwise the cached holder is reused, so the plot is built
        // once per view.
        if (h == null || !(h instanceof CardViewHolder<?>)) {
            ph = new CardViewHolder<MonthPlot>();
            XYPlot p = (XYPlot) v.findViewById(R.id.chart);
            ToolTipRelativeLayout t =
                (ToolTipRelativeLayout) v.findViewById(R.id.tooltipLayout);
            ph.content = new MonthPlot(p, t);
            v.setTag(ph);
        } else {
            @SuppressWarnings("unchecked")
            CardViewHolder<MonthPlot> htest = (CardViewHolder<MonthPlot>)h;
            ph = htest;
        }
        // Both branches must reach setHolder so the card's getGraph() works on the holder bound to
        // this view.
        setHolder(ph);
        return;
    }

    @Override
    protected void refreshData(boolean allHaveData) {
        // allHaveData stays true only if it came in true and every series has a non-null
        // output map. With no series the passed value is kept.
        Iterator<InverterSeries> it =
            getAggregator().getInverterData().iterator();
        while (it.hasNext()) {
            InverterSeries series = it.next();
            if (allHaveData && series.getOutputMap() != null)
                allHaveData = true;
            else
                allHaveData = false;
        }
        // The handler's getDays() value is passed to the range helpers as their page argument.
        final int days = ((DateRangeHandler)getHandler()).getDays();
        if (!allHaveData) {
            // If we have no inverter data then we need to show an empty plot
            getGraph().hideTooltip();
            // With no data, only the tooltip, title and bounds are updated; sendShare is not
            // called.
            if (label != null)
                getGraph().setTitle(label);
            getGraph().applyBounds();
        } else {
            // Each adjuster maps the handler's calendar onto this card's page window; start is
            // inclusive and end exclusive, as the helpers define them.
            GregorianCalendar start = getRangeCalendar(new AbstractFragment.DateAdjuster() {
                @Override
                public GregorianCalendar adjust(GregorianCalendar greg) {
                        return MonthlyCard.getMonthRangeStart(getContext(),
                                                              greg, days);
                }
            });
            GregorianCalendar end = getRangeCalendar(new AbstractFragment.DateAdjuster() {
                    @Override
                    public GregorianCalendar adjust(GregorianCalendar greg) {
                        return MonthlyCard.getMonthRangeEnd(getContext(),
                                                            greg, days);
                    }
                });
            String body = buildShareText(getContext(), getAggregator(),
                                         getGraph(), label, start,
                                         getSettings().isUseInverterTime(),
                                         getSettings().getTimeDifference());
            sendShare(start.getTime(), end.getTime(), "monthly", label, body);
        }
    }

    /**
     * The plot must be a MonthPlot or the cast throws; the method fills that plot as a side effect
     * and returns the formatted summary text.
     */
    public static String buildShareText(final Context context,
                                        final InverterAggregator aggregator,
                                        final TooltipGraph plot, String label,
                                        final GregorianCalendar start,
                                        boolean useInverterTime,
                                        long timeDifference) {
        MonthPlot mplot = (MonthPlot) plot;
        mplot.hideTooltip();
        if (label != null)
            mplot.setTitle(label);
        // Sum the energy data into months, then add the current day's total
        // to the graph.
        ArrayList<Double> energyData = new ArrayList<Double>();
        // Defaults to the current time and is replaced below by the first history timestamp when
        // one exists.
        final GregorianCalendar end = new GregorianCalendar();
        GregorianCalendar itemmax = null;
        // Energy of the most recently added date, kept so the live day total can later replace it
        // rather than be counted twice.
        double previous = 0;
        for (Date date : aggregator.getOutputDates()) {
            final GregorianCalendar itemDate = new GregorianCalendar();
            itemDate.setTime(date);
            // Outside inverter time, each date is shifted by timeDifference milliseconds before
            // its day and month are read.
            if (!useInverterTime)
                itemDate.setTimeInMillis(itemDate.getTimeInMillis()
                                         + timeDifference);
            // A date on day 1 always opens a new month bucket; before any bucket exists, the first
            // date after start opens one too.
            if (itemDate.get(Calendar.DAY_OF_MONTH) == 1
                || (energyData.isEmpty() && itemDate.after(start))) {
                previous = aggregator.getOutputDayEnergyAt(date);
                energyData.add(previous);
            } else if (!energyData.isEmpty()) {
                int index = energyData.size() - 1;
                previous = aggregator.getOutputDayEnergyAt(date);
                energyData.set(index, energyData.get(index) + previous);
            } else
                continue;
            // Track the latest date seen
            if (itemmax == null || itemDate.after(itemmax))
                itemmax = (GregorianCalendar) itemDate.clone();
        }
        if (aggregator.getFirstHistory() != null
            && aggregator.getFirstHistory().getTimestamp() != null) {
            end.setTime(aggregator.getFirstHistory().getTimestamp());
            if (!useInverterTime)
                end.setTimeInMillis(end.getTimeInMillis() + timeDifference);
        }
        if (aggregator.getFirstHistory() != null
            && end.after(start)) {
            // Moves end to the last millisecond of its day, e.g. 14:30 on 10 Mar becomes
            // 23:59:59.999 on 10 Mar.
            end.set(Calendar.HOUR_OF_DAY, 0);
            end.set(Calendar.MINUTE, 0);
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);
            end.add(Calendar.DAY_OF_YEAR, 1);
            end.add(Calendar.MILLISECOND, -1);
            // First of end's month with the same 23:59:59.999 time, so end.after(mstart) is false
            // only when end falls on day 1.
            final GregorianCalendar mstart = (GregorianCalendar) end.clone();
            mstart.set(Calendar.DAY_OF_MONTH, 1);
            if (end.after(mstart) && !energyData.isEmpty()) {
                int index = energyData.size() - 1;
                double value = energyData.get(index)
                    + aggregator.getPvDayEnergyTotal();
                // When the latest summed date is end's day, its stored energy is swapped for the
                // live total, e.g. bucket 100, previous 5, live 7 gives 102.
                if (end.get(Calendar.YEAR)==itemmax.get(Calendar.YEAR)
                    && end.get(Calendar.DAY_OF_YEAR)==itemmax.get(Calendar.DAY_OF_YEAR))
                    value -= previous;
                energyData.set(index, value);
            } else if (!energyData.isEmpty() && end.get(Calendar.YEAR)==itemmax.get(Calendar.YEAR)
                       && end.get(Calendar.DAY_OF_YEAR)==itemmax.get(Calendar.DAY_OF_YEAR)) {
                // On day 1, when that day was already summed, the same swap is made within the
                // newest bucket.
                double value = energyData.get(energyData.size() - 1)
                    - previous + aggregator.getPvDayEnergyTotal();
                energyData.set(energyData.size() - 1, value);
            } else {
                // Otherwise the live total opens its own bucket and itemmax moves forward to end.
                energyData.add(aggregator.getPvDayEnergyTotal());
                if (itemmax != null && end.after(itemmax))
                    itemmax = (GregorianCalendar) end.clone();
            }
        }
        // Base offset is the count of empty leading months, e.g. 12 months and 9 buckets give -3.
        mplot.setBase(-(MonthlyCard.getMonthCount(context)
                        - energyData.size()), itemmax);
        // Points are placed from x = -(count - 1) upward, one per bucket in order, with y
        // multiplied by 1000.
        int cur = -(MonthlyCard.getMonthCount(context) - 1);
        double total = 0;
        // -1 marks min as unset so the first value replaces it; with no buckets it stays -1 and is
        // clamped to 0 below.
        double min = -1;
        double max = 0;
        Iterator<Double> ite = energyData.iterator();
        while (ite.hasNext()) {
            double val = ite.next();
            mplot.addPoint(cur++, 1000*val);
            total += val;
            max = val > max ? val : max;
            // Example values 3, 1, 4 give total 8, max 4, min 1, which become 8000, 4000 and 1000
            // after scaling.
            min = val < min || min < 0 ? val : min;
        }
        // Scale to Wh for the share summary.
        total *= 1000;
        max *= 1000;
        min = min < 0 ? 0 : min;
        min *= 1000;
        // Second summary date: start plus one page of months, e.g. 1 Jul plus 12 gives 1 Jul of
        // the next year.
        final GregorianCalendar stop = (GregorianCalendar) start.clone();
        stop.add(Calendar.MONTH, MonthlyCard.getMonthCount(context));
        // Locale-specific month/year pattern obtained through AppUtils, with "MM/yyyy" as the
        // fallback argument.
        String dateformat = AppUtils.getLocalizedDatePattern(context,
                                 context.getResources().getConfiguration().locale,
                                 "MM/yyyy");
        String shareformat = context.getResources().getString(R.string.monthly_share);
        // Each figure gets a digit string and a unit resource, Wh through GWh, chosen by AppUtils
        // from its own magnitude.
        String totalFmt = AppUtils.formatScaledDigits(total, total, 1);
        int totalUnit = AppUtils.selectByRange(R.string.unit_wh, R.string.unit_kwh,
                                               R.string.unit_mwh, R.string.unit_gwh,
                                               total);
        String maxFmt = AppUtils.formatScaledDigits(max, max, 1);
        int maxUnit = AppUtils.selectByRange(R.string.unit_wh, R.string.unit_kwh,
                                             R.string.unit_mwh, R.string.unit_gwh,
                                             max);
        String minFmt = AppUtils.formatScaledDigits(min, min, 1);
        int minUnit =  AppUtils.selectByRange(R.string.unit_wh, R.string.unit_kwh,
                                              R.string.unit_mwh, R.string.unit_gwh,
                                              min);
        // monthly_share must take, in order, the start date, the stop date, and then a value and
        // unit for each of total, max and min.
        String body = String.format(shareformat,
                                    DateFormat.format(dateformat, start).toString(),
                                    DateFormat.format(dateformat, stop).toString(),
                                    totalFmt,
                                    context.getResources().getString(totalUnit),
                                    maxFmt,
                                    context.getResources().getString(maxUnit),
                                    minFmt,
                                    context.getResources().getString(minUnit));
        // Bounds are applied after every point has been added.
        mplot.applyBounds();
        return body;
    }
}
