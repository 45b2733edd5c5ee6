/*
 * Base for inverter actions that upload readings on a schedule and choose how much archived
 * history to send each time. determineUploadType compares the next upload time with per-inverter
 * timestamps kept in the default shared preferences, and picks the least frequent type that is
 * due. saveUploadTime writes those timestamps after an upload. The chosen type, the battery
 * charging state and donation mode on any covered inverter then set the day and month archive
 * ranges. Subclasses may narrow the type by overriding setUploadType.
 */
package au.com.daldarex.solar.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.android.entities.InverterEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class UploadSchedule
extends InverterConnection.InverterAction {
	/**
	 * Ordered from least to most frequent; NORMAL requests archives only while the battery is
	 * charging.
	 */
	enum UploadType { WEEKLY, THREE_DAILY, DAILY, THREE_HOURLY, HOURLY, NORMAL };

	private final OSApplication application;
	private InverterEntity inverter;
	/**
	 * Synchronized so that setOtherInverters can replace the contents while other threads read
	 * them.
	 */
	private final List<InverterEntity> otherInverters = Collections.synchronizedList(new ArrayList<InverterEntity>());
	private UploadType uploadType;
	
	@Override
	protected boolean usesExactAlarm() { return false; }
	
	@Override
	protected boolean reportsConnectionTraces() { return true; }
	
	@Override
	protected boolean needsWakeLock() { return true; }
	
	/**
	 * Exposes the current upload type as the action's serializable custom data.
	 */
	@Override
	protected Serializable getCustomData() {
		return this.uploadType;
	}
	
	UploadSchedule(OSApplication application, InverterEntity inverter,
			List<InverterEntity> otherInverters) {
		this.application = application;
		this.setInverter(inverter);
		this.setOtherInverters(otherInverters);
		this.setUploadType(UploadType.NORMAL);
	}
	
	final void setOtherInverters(List<InverterEntity> otherInverters) {
		synchronized (this.otherInverters) {
			// Clear and refill under the list's own lock, so other synchronized users never see a
			// half-replaced list.
			this.otherInverters.clear();
			this.otherInverters.addAll(otherInverters);
		}
	}
	
	final void setInverter(InverterEntity inverter) {
		this.inverter = inverter;
	}
	
	InverterEntity getInverter() {
		return this.inverter;
	}
	
	/**
	 * Returns a new list with the main inverter first, followed by the others.
	 */
	@Override
	public Collection<InverterEntity> getInverters() {
		ArrayList<InverterEntity> inverters = new ArrayList<InverterEntity>();
		
		inverters.add(inverter);
		inverters.addAll(otherInverters);
		
		return inverters;
	}
	
	@Override
	protected GregorianCalendar getDayArchiveStart(InverterEntity inverter) {
		// Starts at midnight today and goes back a number of days set by type, charging and
		// donation mode; null means no day archive is requested. Example: THREE_HOURLY on battery
		// starts at midnight yesterday.
		GregorianCalendar start = new GregorianCalendar();
				
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		
		switch (this.uploadType) {
		case WEEKLY:
			start.add(Calendar.DAY_OF_YEAR, isRunning() ? -59 : -13);
			break;
			
		case DAILY:
		case THREE_DAILY:
			if (UiUtils.isBatteryCharging(this.application))
				start.add(Calendar.DAY_OF_YEAR, isRunning() ? -59 : -13);
			else
				start.add(Calendar.DAY_OF_YEAR, -7);
			break;
			
		case THREE_HOURLY:
			if (UiUtils.isBatteryCharging(this.application))
				start.add(Calendar.DAY_OF_YEAR, -7);
			else
				start.add(Calendar.DAY_OF_YEAR, -1);
			break;
			
		case HOURLY:
			if (UiUtils.isBatteryCharging(this.application))
				start.add(Calendar.DAY_OF_YEAR, -7);
			else
				start = null;
			break;
			
		default:
			if (UiUtils.isBatteryCharging(this.application))
				start.add(Calendar.DAY_OF_YEAR, -1);
			else
				start = null;
		}
		
		return start;
	}

	@Override
	protected GregorianCalendar getDayArchiveEnd(InverterEntity inverter) {
		// Midnight tomorrow, so today is included; null only for NORMAL on battery, the same case
		// where the start is null.
		GregorianCalendar end = (UiUtils.isBatteryCharging(this.application) || this.uploadType != UploadType.NORMAL)
			? new GregorianCalendar()
			: null;
		
		if (end != null) {
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 0);
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MILLISECOND, 0);
			end.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		return end;
	}

	@Override
	protected GregorianCalendar getMonthArchiveStart(InverterEntity inverter) {
		// Same pattern for month archives, reaching further back; for example DAILY on battery
		// starts two years before today's midnight.
		GregorianCalendar start = new GregorianCalendar();
		
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		
		switch (this.uploadType) {
		case WEEKLY:
		case THREE_DAILY:
			start.set(Calendar.DAY_OF_YEAR, 1);
			start.set(Calendar.YEAR, 2008); // Start of the year 2008.
			break;
			
		case DAILY:
			if (UiUtils.isBatteryCharging(this.application)) {
				start.set(Calendar.DAY_OF_YEAR, 1);
				start.set(Calendar.YEAR, 2008); // Start of the year 2008.
			} else
				start.add(Calendar.YEAR, -2);
			break;
			
		case THREE_HOURLY:
			if (UiUtils.isBatteryCharging(this.application))
				start.add(Calendar.YEAR, -2);
			else
				start.add(Calendar.MONTH, -6);
			break;
			
		case HOURLY:
			if (UiUtils.isBatteryCharging(this.application))
				start.add(Calendar.YEAR, -2);
			else
				start = null;
			break;
		
		default:
			if (UiUtils.isBatteryCharging(this.application))
				start.add(Calendar.MONTH, -6);
			else
				start = null;
		}
		
		return start;
	}

	@Override
	protected GregorianCalendar getMonthArchiveEnd(InverterEntity inverter) {
		GregorianCalendar end = (UiUtils.isBatteryCharging(this.application) || this.uploadType != UploadType.NORMAL)
			? new GregorianCalendar()
			: null;
		
		if (end != null) {
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 0);
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MILLISECOND, 0);
			end.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		return end;
	}
	
	/**
	 * True when donation mode is on for the main inverter or for any other one; it widens the
	 * WEEKLY and charging day ranges from 13 to 59 days.
	 */
	protected boolean isRunning() {
		if (this.application.isDonationModeFor(this.inverter))
			return true;
		else
			for (InverterEntity inv : this.otherInverters)
				if (this.application.isDonationModeFor(inv))
					return true;
		return false;
	}
	
	UploadType getUploadType() {
		return this.uploadType;
	}
	
	void determineUploadType(GregorianCalendar nextUpload) {
		UploadType oldType = this.uploadType;
		
		try {
			// A null time resets the type to NORMAL.
			if (nextUpload == null)
				this.setUploadType(UploadType.NORMAL);
			else {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.application);
				// Keys carry the inverter id, so each inverter keeps its own history.
				long weeklyUpload = preferences.getLong("pvo_weekly_upload_" + this.inverter.getId(), -1);
				long threeDailyUpload = preferences.getLong("pvo_3_daily_upload_" + this.inverter.getId(), -1);
				long dailyUpload = preferences.getLong("pvo_daily_upload_" + this.inverter.getId(), -1);
				long threeHourlyUpload = preferences.getLong("pvo_3_hourly_upload_" + this.inverter.getId(), -1);
				long hourlyUpload = preferences.getLong("pvo_hourly_upload_" + this.inverter.getId(), -1);
				
				// A key never written reads as -1, so a type with no recorded upload is picked
				// first, checked from weekly down to hourly.
				if (weeklyUpload <= 0)
					this.setUploadType(UploadType.WEEKLY);
				else if (threeDailyUpload <= 0)
					this.setUploadType(UploadType.THREE_DAILY);
				else if (dailyUpload <= 0)
					this.setUploadType(UploadType.DAILY);
				else if (threeHourlyUpload <= 0)
					this.setUploadType(UploadType.THREE_HOURLY);
				else if (hourlyUpload <= 0)
					this.setUploadType(UploadType.HOURLY);
				else {
					// Otherwise the first type whose period has passed wins. Example: last weekly
					// upload on the 1st at 10:00 and nextUpload on the 8th at 10:00 is not before
					// the 8th at 10:00, so WEEKLY is chosen.
					GregorianCalendar lastUpload = new GregorianCalendar();
					
					lastUpload.setTimeInMillis(weeklyUpload);
					lastUpload.add(Calendar.DAY_OF_YEAR, 7);	// A week after the last weekly upload.
					if (!nextUpload.before(lastUpload))
						this.setUploadType(UploadType.WEEKLY);
					else {
						lastUpload.setTimeInMillis(threeDailyUpload);
						lastUpload.add(Calendar.DAY_OF_YEAR, 3);	// Three days after the last three-daily upload.
						if (!nextUpload.before(lastUpload))
							this.setUploadType(UploadType.THREE_DAILY);
						else {
							lastUpload.setTimeInMillis(dailyUpload);
							lastUpload.add(Calendar.DAY_OF_YEAR, 1);	// A day after the last daily upload.
							if (!nextUpload.before(lastUpload))
								this.setUploadType(UploadType.DAILY);
							else {
								lastUpload.setTimeInMillis(threeHourlyUpload);
								lastUpload.add(Calendar.HOUR_OF_DAY, 3); // Three hours after the last three-hourly upload.
								if (!nextUpload.before(lastUpload))
									this.setUploadType(UploadType.THREE_HOURLY);
								else {
									lastUpload.setTimeInMillis(hourlyUpload);
									lastUpload.add(Calendar.HOUR_OF_DAY, 1); // An hour after the last hourly upload.
									if (!nextUpload.before(lastUpload))
										this.setUploadType(UploadType.HOURLY);
									else
										this.setUploadType(UploadType.NORMAL);
								}
							}
						}
					}
				}
			}
		} finally {
			// Logs only when the type actually changed.
			if (oldType != this.uploadType)
				Log.i("AutoUpload", this.getClass().getName() + ", Next upload type is " + this.uploadType.name());
		}
	}
	
	void setUploadType(UploadType uploadType) {
		this.uploadType = uploadType;
	}
	
	/**
	 * Stores nextUpload as the completed time for the current type; NORMAL writes nothing.
	 * Example: DAILY writes the daily, three-hourly and hourly keys, so all three periods restart
	 * from the same moment.
	 */
	void saveUploadTime(GregorianCalendar nextUpload) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.application);
		
		// Each upload type also counts as every more frequent type.
		switch (this.uploadType) {
		case WEEKLY:
			preferences.edit().putLong("pvo_weekly_upload_" + this.inverter.getId(), nextUpload.getTimeInMillis()).commit();
		
		case THREE_DAILY:
			preferences.edit().putLong("pvo_3_daily_upload_" + this.inverter.getId(), nextUpload.getTimeInMillis()).commit();
		
		case DAILY:
			preferences.edit().putLong("pvo_daily_upload_" + this.inverter.getId(), nextUpload.getTimeInMillis()).commit();
		
		case THREE_HOURLY:
			preferences.edit().putLong("pvo_3_hourly_upload_" + this.inverter.getId(), nextUpload.getTimeInMillis()).commit();
		
		case HOURLY:
			preferences.edit().putLong("pvo_hourly_upload_" + this.inverter.getId(), nextUpload.getTimeInMillis()).commit();
		
		default:
		}
	}
}
