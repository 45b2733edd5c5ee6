/*
 * Schedules archive retrieval of day and month data from inverter and local sources, using a next
 * run time that is fixed once per object. performAction suspends the next execute so that one run
 * saves no upload time. isFree reports whether every listed inverter is outside its daytime
 * window.
 */
package au.com.daldarex.solar.android;

import au.com.daldarex.solar.InverterData.DataFlag;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.AppUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduledArchiveTask extends UploadSchedule {

    private GregorianCalendar nextRun = null;
    private final OSApplication application;
    private boolean suspended = false;

    public ScheduledArchiveTask(OSApplication application, InverterEntity inverter, List<InverterEntity> inverters) {
        super(application, inverter, inverters);
        this.application = application;
    }

    // free when none of the inverters is in its daytime window
    boolean isFree() {
        InverterConnection connection = InverterConnection.getInstance();
        GregorianCalendar now = new GregorianCalendar();
        boolean free = true;
        // Null entries are skipped; the loop stops at the first inverter that is in daytime.
        for (InverterEntity entity : getInverters()) {
            if ((entity != null) && (connection.isDaytime(now, entity))) {
                free = false;
                break;
            }
        }
        return free;
    }

    @Override
    synchronized public GregorianCalendar getScheduledTime() {
        // Computed once and then reused: the current time is passed through
        // AppUtils.ceilCalendarField on the minute field with the inverter's status interval, and
        // the inverter's jitter is added in milliseconds.
        if (nextRun == null) {
            nextRun = new GregorianCalendar();

            AppUtils.ceilCalendarField(nextRun, Calendar.MINUTE, getInverter().getStatusInterval());
            nextRun.add(Calendar.MILLISECOND, getInverter().getJitter());
        }
        determineUploadType(nextRun);
        return null;
    }

    @Override
    public Collection<DataFlag> getDataTypes() {
        return Arrays.asList(DataFlag.DayArchiveData, DataFlag.MonthArchiveData);
    }

    @Override
    public Collection<InverterConnection.InverterAction.ActionSource> getSources() {
        return Arrays.asList(InverterConnection.InverterAction.ActionSource.Inverter, InverterConnection.InverterAction.ActionSource.Local);
    }

    @Override
    public void performAction() {
        suspended = true;
    }

    @Override
    synchronized public void execute() {
        // Saves only when not suspended and application.isActiveFor(this) is true; suspended is
        // cleared either way, so one performAction skips exactly one execute.
        if (!suspended && (application.isActiveFor(this))) {
            saveUploadTime(nextRun);
        }
        suspended = false;
    }
}
