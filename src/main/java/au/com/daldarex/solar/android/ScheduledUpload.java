/*
 * Schedules the regular automatic upload for one inverter, with a short retry ladder.
 * getScheduledTime gives the pending retry time or the next regular slot. Each performAction call
 * while active counts one more retry, and after the third retry it gives up via execute. execute
 * advances the slot by one status interval and records the upload time. These three methods are
 * synchronized because they share the time and retry fields.
 */
package au.com.daldarex.solar.android;

import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.InverterData.DataFlag;
import au.com.daldarex.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduledUpload
extends UploadSchedule {
	private final OSApplication application;
	private GregorianCalendar nextUpload = null;
	private GregorianCalendar retryTime = null;
	private int retryCount = 0;	// Ordinal of retryTime.
	/**
	 * Set by execute when it ran after four retries; while it is set, performAction jumps straight
	 * to giving up until an execute with fewer retries clears it.
	 */
	private boolean retryExhausted = false;
	/**
	 * Written by setRunning without the object lock, hence volatile; false makes the next
	 * performAction or execute reset the schedule and then re-enable itself.
	 */
	private volatile boolean enabled = true;
	
	public ScheduledUpload(OSApplication application, InverterEntity inverter,
			List<InverterEntity> otherInverters) {
		super(application, inverter, otherInverters);
		this.application = application;
	}
	
	void setRunning (boolean running) {
		this.enabled = running;
	}
	
	@Override
	synchronized public GregorianCalendar getScheduledTime() {
		GregorianCalendar time = null;
		
		// Inactive schedules report null. The regular slot is created once from the status
		// interval plus jitter, and is then reused until execute advances it.
		if (!this.application.isActiveFor(this))
			time = null;
		else {
			if (this.retryTime != null)
				time = this.retryTime;
			else {
				if (this.nextUpload == null) {
					this.nextUpload = new GregorianCalendar();
				
					AppUtils.ceilCalendarField(this.nextUpload, Calendar.MINUTE, getInverter().getStatusInterval());
					this.nextUpload.add(Calendar.MILLISECOND, getInverter().getJitter());
				}
				
				this.determineUploadType(this.nextUpload);

				time = this.nextUpload;
			}
		}
				
		return time;
	}
	
	@Override
	public Collection<DataFlag> getDataTypes() {
		ArrayList<DataFlag> flags = new ArrayList<DataFlag>(Arrays.asList(new DataFlag[] { DataFlag.TypeLabel,
				DataFlag.BatteryChargeStatus,
				DataFlag.BatteryInfo,
				DataFlag.InverterTemperature,
				DataFlag.EnergyProduction,
				DataFlag.OperationTime,
				DataFlag.SpotDCPower,
				DataFlag.SpotDCVoltage,
				DataFlag.SpotACPower,
				DataFlag.SpotACVoltage,
				DataFlag.SpotACTotalPower,
				DataFlag.SpotGridFrequency }));
		
		if (UiUtils.isBatteryCharging(this.application) || this.getUploadType() != UploadType.NORMAL) {
			flags.add(DataFlag.DayArchiveData);
			flags.add(DataFlag.MonthArchiveData);
		}
		
		return flags;
	}
	
	@Override
	public Collection<ActionSource> getSources() {
		return Arrays.asList(new ActionSource[] { ActionSource.Inverter,
				ActionSource.Local});
	}
	
	@Override
	protected boolean isLocationDependent() { return true; }
	
	@Override
	synchronized public void performAction() {
		if (!this.application.isActiveFor(this) || !this.enabled) {
			this.retryCount = 0;
			this.retryTime = null;
			this.nextUpload = null;
			this.enabled = true;
		} else {
			// Example: successive calls give count 1 (now), 2 (+5 s), 3 (+30 s), then 4, which
			// calls execute.
			if (retryExhausted)
				this.retryCount = 4;
			else
				this.retryCount++;
			
			this.retryTime = new GregorianCalendar();
		
			switch (this.retryCount) {
			case 1:	// Retry immediately
				break;
			
			case 2:	// Retry in 5 seconds
				this.retryTime.add(Calendar.SECOND, 5);
				break;
			
			case 3:	// Retry in 30 seconds
				this.retryTime.add(Calendar.SECOND, 30);
				break;
			
			default: // give up
				this.execute();
			}
		}
	}
	
	@Override
	synchronized public void execute() {
		this.retryExhausted = this.retryCount >= 4;
		this.retryCount = 0;
		this.retryTime = null;
		
		if (!application.isActiveFor(this) || !this.enabled || this.nextUpload == null) {
			this.nextUpload = null;
			this.enabled = true;
		} else {
			// After giving up the time is not saved, so the same upload type stays due for the
			// next slot.
			if (!this.retryExhausted)
				this.saveUploadTime(this.nextUpload);
			
			// Example: with a 5-minute status interval, 10:05 becomes 10:10.
			this.nextUpload.add(Calendar.MINUTE, getInverter().getStatusInterval());
		}
		
		this.determineUploadType(this.nextUpload);
	}
	
	@Override
	void setUploadType(UploadType uploadType) {
		// Day-level upload types are reduced to three-hourly ones.
		switch (uploadType) {
		case WEEKLY:
		case THREE_DAILY:
		case DAILY:
			// As a result, saveUploadTime called from this class writes only the three-hourly and
			// hourly keys.
			uploadType = UploadType.THREE_HOURLY;
			break;
			
		default:
		}
				
		super.setUploadType(uploadType);
	}
}
