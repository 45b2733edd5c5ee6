/*
 * Computes week-aligned paging windows of eight weeks and turns the aggregator's daily output into
 * weekly energy buckets for a chart card and its share summary. getWeekRangeStart and
 * getWeekRangeEnd use the calendar's first day of week to turn a reference calendar and a page
 * index into a start and an exclusive end. bindView keeps a WeeklyGraph in the view tag. Once
 * every series has an output map, refreshData builds the window and hands it to buildShareText and
 * sendShare. buildShareText sums days into at most eight buckets inside that window, folds in the
 * live day total and sets the summary dates from the earliest and latest dates it used.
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
import au.com.daldarex.solar.android.activities.AbstractFragment;
import au.com.daldarex.solar.android.activities.DateRangeHandler;
import au.com.daldarex.solar.android.graph.TooltipGraph;
import au.com.daldarex.solar.android.graph.WeeklyGraph;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;

import com.androidplot.xy.XYPlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.Weeks;

public class WeeklyCard extends ChartCard<WeeklyGraph> {
    /**
     * Title applied to the graph when non-null; it is also passed to sendShare as the share label.
     */
    private String label;

    public WeeklyCard(Context context, DateRangeHandler handler, String label) {
        super(context, R.layout.weekly_card_inner_content, handler);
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
     * Fixed page size; the bucket cap, the x offsets and the page arithmetic below all depend on
     * it.
     */
    public static int getWeeksPerPage() { return 8; }

    /**
     * Moves to the first day of greg's week, keeping the time of day, then back seven weeks for
     * page 0 (1 - 8), fifteen for page 1, and so on, so a page covers eight weeks ending with
     * greg's week.
     */
    public static GregorianCalendar getWeekRangeStart(GregorianCalendar greg,
                                                      int page) {
        GregorianCalendar prev = (GregorianCalendar) greg.clone();
        prev.set(Calendar.DAY_OF_WEEK, prev.getFirstDayOfWeek());
        prev.add(Calendar.WEEK_OF_YEAR,
                 (-(page+1) * WeeklyCard.getWeeksPerPage()) + 1);
        return prev;
    }

    /**
     * Rounds start up at the WEEK_OF_YEAR field through AppUtils and steps back one millisecond.
     * It counts whole weeks from end's local date to that moment, and integer division by eight
     * turns them into pages, e.g. 17 weeks give 2.
     */
    public static int countWeeksBetween(GregorianCalendar start,
                                        GregorianCalendar end) {
        GregorianCalendar greg = (GregorianCalendar) start.clone();
        AppUtils.ceilCalendarField(greg, Calendar.WEEK_OF_YEAR, 1);
        // Step back one millisecond so it stays inside the previous period
        greg.add(Calendar.MILLISECOND, -1);
        LocalDate gs = new LocalDate(end.getTimeInMillis());
        LocalDate ge = new LocalDate(greg.getTimeInMillis());
        return Weeks.weeksBetween(gs, ge).getWeeks() / getWeeksPerPage();
    }

    /**
     * One week before the page start.
     */
    public static GregorianCalendar getPreviousWeekStart(GregorianCalendar end,
                                                         int page) {
        GregorianCalendar start = getWeekRangeStart(end, page);
        start.add(Calendar.WEEK_OF_YEAR, -1);
        return start;
    }

    /**
     * Exclusive end: the first day of the week after the page, e.g. +1 week for page 0 and -7
     * weeks for page 1, which equals page 0's start.
     */
    public static GregorianCalendar getWeekRangeEnd(GregorianCalendar greg,
                                                    int page) {
        GregorianCalendar temp = (GregorianCalendar) greg.clone();
        temp.set(Calendar.DAY_OF_WEEK, temp.getFirstDayOfWeek());
        temp.add(Calendar.WEEK_OF_YEAR, (-page * getWeeksPerPage()) + 1);
        return temp;
    }

    @Override
    public void bindView(ViewGroup parent, View v) {
        CardViewHolder<WeeklyGraph> ph = null;
        Object h = v.getTag();
        // A tag that is missing or of another type gets a new holder with a WeeklyGraph wrapping
        // the chart and tooltip views; otherwise the cached holder is reused, so the graph is
        // built once per view.
        if (h == null || !(h instanceof CardViewHolder<?>)) {
            ph = new CardViewHolder<WeeklyGraph>();
            XYPlot p = (XYPlot) v.findViewById(R.id.chart);
            ToolTipRelativeLayout t =
                (ToolTipRelativeLayout) v.findViewById(R.id.tooltipLayout);
            ph.content = new WeeklyGraph(p, t);
            v.setTag(ph);
        } else {
            @SuppressWarnings("unchecked")
            CardViewHolder<WeeklyGraph> htest = (CardViewHolder<WeeklyGraph>)h;
            ph = htest;
        }
        // Both branches must reach setHolder so getGraph() works on the holder bound to this view.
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
            getRangeCalendar(new AbstractFragment.DateAdjuster() {
                    @Override
                    public GregorianCalendar adjust(GregorianCalendar greg) {
                        // Changes greg in place to the first day of its week, seven weeks back,
                        // which is the page-0 start; the returned calendar is not kept here.
                        greg.set(Calendar.DAY_OF_WEEK, greg.getFirstDayOfWeek());
                        greg.add(Calendar.WEEK_OF_YEAR,
                                 getWeeksPerPage()*-1 + 1);
                        return greg;
                    }
                });
            if (label != null)
                getGraph().setTitle(label);
            getGraph().applyBounds();
        } else {
            // Start is inclusive and end exclusive, as getWeekRangeStart and getWeekRangeEnd
            // define them.
            GregorianCalendar start = getRangeCalendar(new AbstractFragment.DateAdjuster() {
                    @Override
                    public GregorianCalendar adjust(GregorianCalendar greg) {
                        return WeeklyCard.getWeekRangeStart(greg, days);
                    }
                });
            GregorianCalendar end = getRangeCalendar(new AbstractFragment.DateAdjuster() {
                    @Override
                    public GregorianCalendar adjust(GregorianCalendar greg) {
                        return WeeklyCard.getWeekRangeEnd(greg, days);
                    }
                });
            String body = buildShareText(getContext(), getAggregator(),
                                         getGraph(), label, start, end,
                                         getSettings().isUseInverterTime(),
                                         getSettings().getTimeDifference());
            sendShare(start.getTime(), end.getTime(), "weekly", label, body);
        }
        return;
    }

    /**
     * The plot must be a WeeklyGraph or the cast throws. Buckets are capped at eight, and rangeEnd
     * bounds both new buckets and the live total.
     */
    public static String buildShareText(final Context context,
                                        final InverterAggregator aggregator,
                                        final TooltipGraph plot,
                                        String label,
                                        final GregorianCalendar start,
                                        GregorianCalendar rangeEnd,
                                        boolean useInverterTime,
                                        long timeDifference) {
        WeeklyGraph wplot = (WeeklyGraph) plot;
        wplot.hideTooltip();
        if (label != null)
            wplot.setTitle(label);
        // Sum the energy data into weeks that lie within the range.
        ArrayList<Double> energyData = new ArrayList<Double>();
        // Defaults to the current time; it is replaced by the first history timestamp, or by
        // itemmax when the live total is not used.
        GregorianCalendar end = new GregorianCalendar();
        GregorianCalendar itemmin = null;
        GregorianCalendar itemmax = null;
        // Energy of the most recently added date, kept so the live day total can replace it rather
        // than be counted twice.
        double previous = 0;
        for (Date date : aggregator.getOutputDates()) {
            final GregorianCalendar itemDate = new GregorianCalendar();
            itemDate.setTime(date);
            // Outside inverter time, each date is shifted by timeDifference milliseconds before
            // its week position is read.
            if (!useInverterTime)
                itemDate.setTimeInMillis(itemDate.getTimeInMillis()
                                         + timeDifference);
            // A date on or after the start that is the first day of the week
            // begins a new entry.
            if (!itemDate.before(start) &&
                itemDate.get(Calendar.DAY_OF_WEEK) == itemDate.getFirstDayOfWeek()) {
                // If there is no more room left
                if (energyData.size() >= getWeeksPerPage())
                    break;
                // If the item is not before the range end bail
                else if (!itemDate.before(rangeEnd))
                    break;
                // If it's good then keep adding values
                previous = aggregator.getOutputDayEnergyAt(date);
                // The week-start date's own energy opens the bucket.
                energyData.add(previous);
            } else if (energyData.isEmpty() && !itemDate.before(start)) {
                // The first date in range begins the first entry
                previous = aggregator.getOutputDayEnergyAt(date);
                // A first in-range date that falls mid-week opens a partial first bucket.
                energyData.add(previous);
            } else if (!energyData.isEmpty()) {
                int index = energyData.size() - 1;
                previous = aggregator.getOutputDayEnergyAt(date);
                // Other dates add to the newest bucket.
                energyData.set(index, energyData.get(index) + previous);
            } else {
                // Otherwise we're before the range so just move on
                continue;
            }
            // Track the earliest and latest dates seen
            if (itemmin == null || itemDate.before(itemmin))
                itemmin = (GregorianCalendar) itemDate.clone();
            // itemmin supplies the summary's first date and itemmax is compared with end's day
            // below; both cover only dates that reached a bucket.
            if (itemmax == null || itemDate.after(itemmax))
                itemmax = (GregorianCalendar) itemDate.clone();
        }
        // Add the current day's total if its date lies within the range.
        if (aggregator.getFirstHistory() != null
            && aggregator.getFirstHistory().getTimestamp() != null) {
            end.setTime(aggregator.getFirstHistory().getTimestamp());
            if (!useInverterTime)
                end.setTimeInMillis(end.getTimeInMillis() + timeDifference);
        }
        // The live total is used only when end lies strictly between start and rangeEnd; otherwise
        // end becomes itemmax, which is null when no date was summed.
        if (aggregator.getFirstHistory() != null
            && end.before(rangeEnd) && end.after(start)) {
            // Moves end to the last millisecond of its day, e.g. 09:15 on 4 Mar becomes
            // 23:59:59.999 on 4 Mar.
            end.set(Calendar.HOUR_OF_DAY, 0);
            end.set(Calendar.MINUTE, 0);
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);
            end.add(Calendar.DAY_OF_YEAR, 1);
            end.add(Calendar.MILLISECOND, -1);
            final GregorianCalendar wstart = (GregorianCalendar) end.clone();
            // First day of end's week with the same end-of-day time, so end.after(wstart) is false
            // only when end is that first day.
            wstart.set(Calendar.DAY_OF_WEEK, wstart.getFirstDayOfWeek());
            // If the end is after this weeks start and the list isn't empty
            if (end.after(wstart) && !energyData.isEmpty()) {
                int index = energyData.size() - 1;
                double value = energyData.get(index)
                    + aggregator.getPvDayEnergyTotal();
                // If the latest item and end are on the same day subtract off
                if (end.get(Calendar.YEAR)==itemmax.get(Calendar.YEAR)
                    && end.get(Calendar.DAY_OF_YEAR)==itemmax.get(Calendar.DAY_OF_YEAR))
                    value -= previous;
                // Example: bucket 40, previous 6, live 9 gives 43 when end's day was already
                // summed, or 49 when it was not.
                energyData.set(index, value);
            // Otherwise if it isn't empty and it's on the same day
            } else if (!energyData.isEmpty() && end.get(Calendar.YEAR)==itemmax.get(Calendar.YEAR)
                       && end.get(Calendar.DAY_OF_YEAR)==itemmax.get(Calendar.DAY_OF_YEAR)) {
                // On the week's first day, when that day was already summed, its energy in the
                // newest bucket is swapped for the live total.
                double value = energyData.get(energyData.size() - 1)
                    - previous + aggregator.getPvDayEnergyTotal();
                energyData.set(energyData.size() - 1, value);
            } else {
                // Otherwise start a new entry with the day's total
                energyData.add(aggregator.getPvDayEnergyTotal());
            }
        } else {
            end = itemmax;
        }
        // Offset is the count of empty leading weeks, e.g. 5 buckets give -3; end is the live day
        // or the latest summed date, and may be null.
        wplot.setWeek(-(WeeklyCard.getWeeksPerPage() - energyData.size()),
                      end);
        // Points run from x = -7 upward, one per bucket in order, with y multiplied by 1000.
        int cur = -(WeeklyCard.getWeeksPerPage() - 1);
        double total = 0;
        // -1 marks min as unset so the first value replaces it; with no buckets it stays -1 and is
        // clamped to 0 below.
        double min = -1;
        double max = 0;
        Iterator<Double> ite = energyData.iterator();
        while (ite.hasNext()) {
            double val = ite.next();
            wplot.addPoint(cur++, 1000*val);
            total += val;
            max = val > max ? val : max;
            // Example values 2, 5, 3 give total 10, max 5, min 2, which become 10000, 5000 and
            // 2000 after scaling.
            min = val < min || min < 0 ? val : min;
        }
        // Scale to Wh for the share summary.
        total *= 1000;
        max *= 1000;
        min = min < 0 ? 0 : min;
        min *= 1000;
        Locale locale = context.getResources().getConfiguration().locale;
        // Locale-specific day/month/year pattern obtained through AppUtils, with "dd/MM/yyyy" as
        // the fallback argument.
        String dateformat = AppUtils.getLocalizedDatePattern(context, locale,
                                                             "dd/MM/yyyy");
        String shareformat = context.getResources().getString(R.string.weekly_share);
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
        // The dates shown are the earliest summed date, or start if none, and end, or rangeEnd
        // when end is null; weekly_share must take them in that order, then a value and unit for
        // each of total, max and min.
        String body = String.format(shareformat,
                                    DateFormat.format(dateformat,
                                                      itemmin == null ? start : itemmin).toString(),
                                    DateFormat.format(dateformat,
                                                      end == null ? rangeEnd : end).toString(),
                                    totalFmt,
                                    context.getResources().getString(totalUnit),
                                    maxFmt,
                                    context.getResources().getString(maxUnit),
                                    minFmt,
                                    context.getResources().getString(minUnit));
        // Bounds are applied after every point has been added.
        wplot.applyBounds();
        return body;
    }
}
