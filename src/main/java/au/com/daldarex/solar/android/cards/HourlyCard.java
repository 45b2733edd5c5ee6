/*
 * Card that charts one day's power and cumulative energy on two plots, for a day found by moving
 * back the host's getDays from the resolved range date. refreshData needs a status map for every
 * inverter series. Without one it shows only the tooltip title and empty axes. Otherwise it
 * computes the day's start and the next day, has buildShareText fill the plots and build the
 * summary text, and sends both to the host with the period "hourly". buildShareText draws status
 * points with breaks over gaps in production, then may add one point from the live history total.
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
import au.com.daldarex.solar.android.graph.DualGraphPanel;
import au.com.daldarex.solar.android.graph.TooltipGraph;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;

import com.androidplot.xy.XYPlot;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class HourlyCard extends ChartCard<DualGraphPanel> {


    private final String title;
    /**
     * Passed to the graph's setInteractive on each refresh.
     */
    private boolean includeZeros = false;

    public HourlyCard(Context context, DateRangeHandler host, String title) {
        super(context, R.layout.hourly_card_inner_content, host);
        this.title = title;
        applyCardBackground();
    }

    private void applyCardBackground() {
        TypedValue outValue = new TypedValue();
        getFragment().getActivity().getTheme().resolveAttribute(R.attr.card_bkgrnd,
                outValue, true);
        setBackgroundResourceId(outValue.resourceId);
    }

    /**
     * Moves a copy back dayOffset days with the time of day kept: 10 Mar with offset 3 gives 7
     * Mar.
     */
    public static GregorianCalendar dayStartOffset(GregorianCalendar c,
                                                   int dayOffset) {

        GregorianCalendar startCal = (GregorianCalendar) c.clone();
        startCal.add(Calendar.DAY_OF_YEAR, dayOffset * -1);
        return startCal;
    }

    /**
     * Whole days from previousDate to c, counted on Joda LocalDates.
     */
    public static int daysBetween(GregorianCalendar c,
                                  GregorianCalendar previousDate) {
        return org.joda.time.Days.daysBetween(new org.joda.time.LocalDate(previousDate.getTimeInMillis()), new org.joda.time.LocalDate(c.getTimeInMillis())).getDays();
    }

    /**
     * One day before dayStartOffset.
     */
    public static GregorianCalendar previousDayStart(GregorianCalendar c,
                                                     int dayOffset) {
        GregorianCalendar startCal = dayStartOffset(c, dayOffset);
        startCal.add(Calendar.DAY_OF_YEAR, -1);
        return startCal;
    }

    /**
     * One day after dayStartOffset, so the two together bound a single day.
     */
    public static GregorianCalendar dayStartForward(GregorianCalendar c,
                                                    int dayOffset) {
        GregorianCalendar startCal = (GregorianCalendar) c.clone();
        startCal.add(Calendar.DAY_OF_YEAR, dayOffset * -1 + 1);
        return startCal;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        CardViewHolder<DualGraphPanel> holder;
        // A recycled view carries its holder as a tag, so the DualGraphPanel is reused.
        Object parentTag = view.getTag();
        if (parentTag != null && parentTag instanceof CardViewHolder) {
            holder = (CardViewHolder<DualGraphPanel>) parentTag;
        } else {
            holder = new CardViewHolder<>();
            XYPlot powerPlot = (XYPlot) view.findViewById(R.id.chart);
            XYPlot energyPlot = (XYPlot) view.findViewById(R.id.chart2);

            ToolTipRelativeLayout tipLayout = (ToolTipRelativeLayout) view
                    .findViewById(R.id.tooltipLayout);

            holder.content = new DualGraphPanel(powerPlot, energyPlot, tipLayout);

            view.setTag(holder);
        }

        setHolder(holder);
    }

    public void setIncludeZeros(boolean includeZeros) {
        this.includeZeros = includeZeros;
    }

    @Override
    protected void refreshData(boolean activePowerData) {

        // The flag stays true only if it was true and every series has a status map; with no
        // series it keeps its incoming value.
        for (InverterSeries iterator : getModel().getInverterData()) {
            if (activePowerData && iterator.getStatusMap() != null)
                activePowerData = true;
            else
                activePowerData = false;
        }
        final int days = ((DateRangeHandler) getFragment()).getDays();
        if (!activePowerData) {

            hasData().setInteractive(includeZeros);
            hasData().hideTooltip();

            GregorianCalendar date = getRangeCalendar(new AbstractFragment.DateAdjuster() {

                @Override
                public GregorianCalendar adjust(GregorianCalendar cal) {
                    cal.add(Calendar.DAY_OF_YEAR, days * -1);
                    return cal;
                }
            });
            DateFormat.getDateFormat(getFragment().getView().getContext());

            // In the inactive branch only the tooltip title is set for the offset day, and then the
            // empty axes are laid out.
            hasData().showTooltipForDate(title, date);
            hasData().updateLayout();

        } else {
            final DualGraphPanel chart = hasData();
            chart.setInteractive(includeZeros);

            // Day start and next day, which are the bounds sent with the share.
            GregorianCalendar date = getRangeCalendar(new AbstractFragment.DateAdjuster() {

                @Override
                public GregorianCalendar adjust(GregorianCalendar cal) {
                    return dayStartOffset(cal, days);
                }
            });

            GregorianCalendar rangeEnd = getRangeCalendar(new AbstractFragment.DateAdjuster() {

                @Override
                public GregorianCalendar adjust(GregorianCalendar cal) {
                    return dayStartForward(cal, days);
                }
            });

            String shareText = buildShareText(getContext(), getModel(), chart, title, date, getInverter().isUseInverterTime(), getInverter().getTimeDifference());

            sendShare(date.getTime(), rangeEnd.getTime(), "hourly", title, shareText);
        }
    }

    // Fills the charts with the power and energy of the given day and returns the share text.
    public static String buildShareText(Context view, InverterAggregator model, TooltipGraph e, String title, GregorianCalendar date, boolean utc, long inverterOffset) {
        java.text.DateFormat dayFormat = DateFormat
                .getDateFormat(view);
        double energyTotal = 0;
        long maxPower = 0;

        DualGraphPanel chart = (DualGraphPanel) e;

        chart.hideTooltip();

        chart.showTooltipForDate(title, date);
        double domainStart = 0;
        long currentPower = 0;
        boolean zeroValue = true;
        int zeroStatusCount = 0;
        // Only status dates on the same year and day of year as date, after the optional
        // inverterOffset shift, and where every inverter has data, are drawn. Example of the gap
        // handling for powers 0,0,300,0,0,0,500: the first two are skipped, 300 gets a zero point
        // five minutes earlier and then its own point, the next 0 is drawn, the following 0 is not
        // and ends the run, the third 0 is skipped, and 500 again starts with a zero point.
        for (Date dataDate : model.getStatusDates()) {
            GregorianCalendar rangeDate = new GregorianCalendar();
            rangeDate.setTime(dataDate);
            if (!utc) rangeDate.setTimeInMillis(rangeDate.getTimeInMillis() + inverterOffset);
            if (rangeDate.get(Calendar.YEAR) == date.get(Calendar.YEAR) && rangeDate.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
                if (model.allHaveData(dataDate)) {

                    /*
                    *    Mark all the gaps in the graph, where there has been no input/status during the day
                    */

                    model.checkSource(dataDate);

                    if (zeroValue && model.getPowerAt(dataDate) <= 0) {
                        // no value points so start a new line when there is a point
                        continue;
                    }
                    if (zeroValue) {
                        //first point after gap, draw a zero value for the previous point to draw a straight line
                        chart.updateValues(rangeDate.getTimeInMillis() - (5 * 60 * 1000), 0, energyTotal);
                    }
                    zeroValue = false;
                    domainStart = rangeDate.getTimeInMillis();
                    currentPower = model.getPowerAt(dataDate);
                    if (currentPower > maxPower) maxPower = currentPower;
                    // energyTotal is the cumulative day energy at this point times 1000, not a
                    // running sum.
                    energyTotal = model.getDayEnergyAt(dataDate) * 1000;
                    // Only the first zero in a run is drawn, which brings the line down to zero
                    // once.
                    if(currentPower >  0 || zeroStatusCount < 1) {
                        chart.updateValues(domainStart, currentPower, energyTotal);
                    }
                    if (currentPower == 0) {
                        zeroStatusCount += 1;
                        if (zeroStatusCount >= 2) {
                            //if we get 2 consecutive zero values we must have been off production, draw a line to zero then start a new line
                            zeroValue = true;
                            zeroStatusCount = 0;
                        }
                    } else{
                        zeroStatusCount = 0;
                    }
                }

            }
        }
        // Live point: the average power since the last drawn point is derived from the energy
        // added since then. Example: history total 10.5 gives 10500, status energy 10000, a 500
        // difference over 30 minutes, so 500 * (3600000 / 1800000) = 1000 W.
        if (model.allHaveLiveSource() && model.getFirstHistory().getTimestamp() != null) {
            GregorianCalendar endDate = new GregorianCalendar();
            endDate.setTime(model.getFirstHistory().getTimestamp());
            if (!utc) {
                endDate.setTimeInMillis(endDate.getTimeInMillis() + inverterOffset);
            }
            double dateOrdinal = endDate.getTimeInMillis();
            if (endDate.get(Calendar.YEAR) == date.get(Calendar.YEAR) && endDate.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR) && dateOrdinal > domainStart + (60000)) { //more than one minute after the last measured value
                // energyTotal is not updated here, so the share total still comes from the status
                // points; only maxPower can change.
                long endPower = Math.round((model.getPvDayEnergyTotal() * 1000 - energyTotal) * ((1000 * 60 * 60) / (dateOrdinal - domainStart)));
                if (model.getPvDayEnergyTotal() > 0 && endPower > 0) {
                    chart.updateValues(dateOrdinal, endPower, model.getPvDayEnergyTotal() * 1000);//last energy value from history is energy
                    if (endPower > maxPower) maxPower = endPower;
                }
            }
            if (endDate.get(Calendar.YEAR) == date.get(Calendar.YEAR) && endDate.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
                // Floors the end time to a five-minute boundary: 10:07:30 becomes 10:05:00.
                long startDateOrdinal = (long) (Math.floor(dateOrdinal / (1000 * 60 * 5)) * (1000 * 60 * 5));
                // On the same day, updateValues with Integer.MIN_VALUE is called only when the
                // floored end time is over five minutes past the last drawn point and the last
                // power was 0. For other days, or without a live source, the call is always made.
                if (startDateOrdinal > domainStart + (60 * 5 * 1000) && currentPower == 0) {
                    chart.updateValues(Integer.MIN_VALUE, currentPower, energyTotal);
                }
            } else {
                chart.updateValues(Integer.MIN_VALUE, currentPower, energyTotal);
            }
        } else {
            chart.updateValues(Integer.MIN_VALUE, currentPower, energyTotal);
        }


        String totalTxt = AppUtils.formatScaledDigits(energyTotal, energyTotal, 1);
        int energyUnits = AppUtils.selectByRange(R.string.unit_wh, R.string.unit_kwh, R.string.unit_mwh, R.string.unit_gwh, energyTotal);

        String maxTxt = AppUtils.formatScaledDigits(maxPower, maxPower, 1);
        int maxUnits = AppUtils.selectByRange(R.string.unit_w, R.string.unit_kw, R.string.unit_mw, R.string.unit_gw, maxPower);

        // The hourly_share string gets the formatted day, the total energy with its unit and the
        // peak power with its unit.
        String shareText = String.format(view.getResources().getString(R.string.hourly_share), dayFormat.format(date.getTime()),
                totalTxt, view.getResources().getString(energyUnits),
                maxTxt, view.getResources().getString(maxUnits));
        chart.updateLayout();
        return shareText;
    }
}
