/*
 * Holds one inverter's readings and properties and answers each reading from an attached live
 * InverterData source or, when none is attached, from the newest stored status. The constructor
 * builds channelIndex from the inverter's V-channel mappings. channelValue then uses it to pick
 * the matching V5..V12 field of the newest status. The DC and AC getters derive a quantity from
 * the other two when its own channel is not mapped. Status, output and event histories are
 * TreeMaps merged through DatabaseUpdater and handed out directly, so callers share the live maps.
 * PVOutput info setters raise pvoInfo, and device-detail setters raise dirty.
 */
package au.com.daldarex.solar.android;

import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.InverterData;

import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InverterHistory implements Serializable {
	private String serial;
	private String model;
	private double capacity;
	private double peakOutput;
	private int channelCount;
	/**
	 * Maps a channel name to a V-field number from 5 to 12. It is filled once in the constructor,
	 * and a name missing here reads as 0 in channelValue.
	 */
	private final Map<String, Integer> channelIndex = new HashMap<String, Integer>();
	private final TreeMap<Date, StatusEntity>	statusHistory = new TreeMap<Date, StatusEntity>();
	private final TreeMap<Date, OutputEntity>	outputHistory = new TreeMap<Date, OutputEntity>();
	private final TreeMap<Integer, EventEntity> eventHistory = new TreeMap<Integer, EventEntity>();
	private InverterData liveSource = null;
	/**
	 * A bitmask of DataFlag bits OR-ed in by addDataType, read only while no live source is
	 * attached.
	 */
	private int sourceFlags = 0;
	private double totalEnergy = 0.0;
	private boolean dirty = false;
	/**
	 * The calendar given at construction; getStatusDate and getTimestamp fall back to it.
	 */
	private final GregorianCalendar calendar;
	/**
	 * System info read from PVOutput. Each starts as the inverter's stored value, so a value
	 * PVOutput does not send reads back unchanged.
	 */
	private boolean pvoInfo = false;
	private String pvoName;
	private String pvoType;
	private double latitude;
	private double longitude;
	private int statusInterval;
	
	InverterHistory(InverterEntity inverter, GregorianCalendar calendar) {
		this.calendar = calendar;
		// Each V6..V12 mapping is stored under its name, so if two channels give the same name the
		// higher channel number wins. INV_TEMP is put afterwards, so it points to V5 even if a V
		// channel was mapped to that name.
		for (int i = 6; i <= 12; i++)
			channelIndex.put(inverter.getVMapping(i, "NONE"), i);
		if (inverter.isV5InverterTemp())
			channelIndex.put("INV_TEMP", 5);
		// The PVOutput fields start from the inverter's stored values without raising pvoInfo;
		// only the setters raise it.
		pvoName = inverter.getPvoName();
		pvoType = inverter.getPvoType();
		latitude = inverter.getLatitude();
		longitude = inverter.getLongitude();
		statusInterval = inverter.getStatusInterval();
	}
	
	private StatusEntity latestStatus() {
		// lastEntry gives the greatest date, so "latest" means newest by time, not last added.
		Map.Entry<Date, StatusEntity> latest = statusHistory.lastEntry();
		return latest == null ? null : latest.getValue();		
	}
	
	GregorianCalendar getCalendar() { return calendar; }
	
	void addData(InverterData source) {
		liveSource = source;
	}
	public InverterData getLiveSource() { return liveSource; }
	
	public boolean hasLiveSource() {
		return liveSource != null;
	}

	/**
	 * True once data read from the inverter itself was added.
	 */
	boolean isPopulated() {
		return hasLiveSource();
	}

	public boolean hasInverterTime() {
		return hasLiveSource();
	}

	/**
	 * The inverter's clock at the read, or null when nothing was read from the inverter.
	 */
	public Date getInverterTime() {
		return hasLiveSource() ? liveSource.getLastSeen() : null;
	}

	/**
	 * The time of the latest status held, or the calendar when none is held.
	 */
	GregorianCalendar getStatusDate() {
		StatusEntity latest = latestStatus();
		// With no status held, this returns the shared calendar object itself, so a caller who
		// changes it changes the field. Otherwise a new calendar in the default time zone is
		// built.
		if (latest == null)
			return calendar;
		GregorianCalendar statusDate = new GregorianCalendar();
		statusDate.setTime(latest.getDateTime());
		return statusDate;
	}

	boolean hasPvoInfo() { return pvoInfo; }
	void setPvoName(String pvoName) {
		this.pvoName = pvoName;
		pvoInfo = true;
	}
	String getPvoName() { return pvoName; }
	void setPvoType(String pvoType) {
		this.pvoType = pvoType;
		pvoInfo = true;
	}
	String getPvoType() { return pvoType; }
	void setLatitude(double latitude) {
		this.latitude = latitude;
		pvoInfo = true;
	}
	double getLatitude() { return latitude; }
	void setLongitude(double longitude) {
		this.longitude = longitude;
		pvoInfo = true;
	}
	double getLongitude() { return longitude; }
	void setStatusInterval(int statusInterval) {
		this.statusInterval = statusInterval;
		pvoInfo = true;
	}
	int getStatusInterval() { return statusInterval; }
	
	void addDataType(InverterData.DataFlag flag) {
		sourceFlags |= flag.getBit();
	}
	/**
	 * Only checks the stored flags when no live source is set. Once a source is attached, flags
	 * added through addDataType are ignored.
	 */
	boolean hasDataType(InverterData.DataFlag flag) {
		return hasLiveSource() ? liveSource.hasFlag(flag) : (sourceFlags & flag.getBit()) > 0; 
	}
	
	public float getTemperature() {
		// With no live source, INV_TEMP reads V5 when the inverter marks V5 as temperature,
		// otherwise a V channel mapped to that name, otherwise 0.
		return hasLiveSource() ? liveSource.getDerating() : (float) channelValue("INV_TEMP");
	}
	public float getPvPower() {
		float pvPower = 0.0f;
		if (hasLiveSource())
			pvPower = liveSource.getTotalAcPower();
		else {
			StatusEntity latest = latestStatus();
			// The stored power is divided by 1000, so 2500 becomes 2.5; with no status held the
			// result is 0.
			pvPower = latest == null ? 0.0f : (float) latest.getPvoPower() / 1000.0f;
		}
		return pvPower;
	}
	public Date getTimestamp() {
		// With no live source this returns the calendar's time even when statuses are held, unlike
		// getStatusDate.
		return hasLiveSource() ? liveSource.getLastSeen() : calendar.getTime();
	}
	public double getPvDayEnergy() {
		double pvDayEnergy = 0.0;
		if (hasLiveSource()) {
			pvDayEnergy = liveSource.getGridVoltage();
		} else {
			StatusEntity latest = latestStatus();
			pvDayEnergy = latest == null ? 0.0 : latest.getPvoDayEnergy();
		}
		return pvDayEnergy;
	}
	// Without a mapped power channel, power is derived from voltage and current.
	public float getDcPower(int channel) {
		float dcPower = 0.0f;
		if (hasLiveSource())
			dcPower = liveSource.getDcPower(channel);
		else {
			// channel counts from zero while names count from one, so channel 0 reads DC_PWR_1.
			String pwrName = "DC_PWR_" + String.valueOf(channel + 1);
			Integer pwrIdx = channelIndex.get(pwrName);
			if  (pwrIdx != null) {
				dcPower = (float) channelValue(pwrName) / 1000.0f;
			} else {
				String vltName = "DC_VLT_" + String.valueOf(channel + 1);
				String ampName = "DC_AMP_" + String.valueOf(channel + 1);
				// Power is derived only when voltage and current are both mapped, so getDcVoltage
				// and getDcCurrent read their channels directly and never call back here. Example:
				// 400 and 6.5 give 400*6.5/1000 = 2.6.
				if ((channelIndex.get(vltName) != null) && 
					(channelIndex.get(ampName) != null))
						dcPower = (float) (getDcVoltage(channel) * getDcCurrent(channel)) / 1000.0f;
			}
		}
		return dcPower;
	}
	public double getDcVoltage(int channel) {
		double dcVoltage = 0.0;
		if (hasLiveSource())
			dcVoltage = liveSource.getDcVoltage(channel);
		else {
			String vltName = "DC_VLT_" + String.valueOf(channel + 1);
			Integer vltIdx = channelIndex.get(vltName);
			if  (vltIdx != null) {
				dcVoltage = (float) channelValue(vltName);
			} else {
				String pwrName = "DC_PWR_" + String.valueOf(channel + 1);
				String ampName = "DC_AMP_" + String.valueOf(channel + 1);
				// This needs power and current mapped directly. getDcPower returns the power value
				// divided by 1000, and the *1000 here undoes that. Example: power 2400 and current
				// 8 give 2.4*1000/8 = 300. A current of zero or below gives 0 rather than a
				// division.
				if((channelIndex.get(pwrName) != null) &&
				   (channelIndex.get(ampName) != null)) {
					double ampValue = getDcCurrent(channel);
					dcVoltage = ampValue <= 0.0 ? 0.0 : getDcPower(channel) * 1000.0f / ampValue;
				}
			}
		}
		return dcVoltage;
	}
	public double getDcCurrent(int channel) {
		double dcCurrent = 0.0;
		if (hasLiveSource())
			dcCurrent = liveSource.getDcCurrent(channel);
		else {
			String ampName = "DC_AMP_" + String.valueOf(channel + 1);
			Integer ampIdx = channelIndex.get(ampName);
			if  (ampIdx != null) {
				dcCurrent = (float) channelValue(ampName);
			} else {
				String pwrName = "DC_PWR_" + String.valueOf(channel + 1);
				String vltName = "DC_VLT_" + String.valueOf(channel + 1);
				// Mirrors the voltage fallback: power 2400 and voltage 300 give 2.4*1000/300 = 8,
				// and a voltage of zero or below gives 0.
				if((channelIndex.get(pwrName) != null) &&
				   (channelIndex.get(vltName) != null)) {
					double vltValue = getDcVoltage(channel);
					dcCurrent = vltValue <= 0.0 ? 0.0 : getDcPower(channel) * 1000.0f / vltValue;
				}
			}
		}
		return dcCurrent;
	}
	public float getAcPower(int channel) {
		float acPower = 0.0f;
		if (hasLiveSource())
			acPower = liveSource.getAcPower(channel);
		else {
			// Follows the same lookup order as the DC getters but on AC_ names: a mapped power
			// channel first, then voltage times current divided by 1000.
			String pwrName = "AC_PWR_" + String.valueOf(channel + 1);
			Integer pwrIdx = channelIndex.get(pwrName);
			if  (pwrIdx != null) {
				acPower = (float) channelValue(pwrName) / 1000.0f;
			} else {
				String vltName = "AC_VLT_" + String.valueOf(channel + 1);
				String ampName = "AC_AMP_" + String.valueOf(channel + 1);
				if ((channelIndex.get(vltName) != null) && 
					(channelIndex.get(ampName) != null))
						acPower = (float) (getAcVoltage(channel) * getAcCurrent(channel)) / 1000.0f;
			}
		}
		return acPower;
	}
	public double getAcVoltage(int channel) {
		double acVoltage = 0.0;
		if (hasLiveSource())
			acVoltage = liveSource.getAcVoltage(channel);
		else {
			String vltName = "AC_VLT_" + String.valueOf(channel + 1);
			Integer vltIdx = channelIndex.get(vltName);
			if  (vltIdx != null) {
				acVoltage = (float) channelValue(vltName);
			} else {
				String pwrName = "AC_PWR_" + String.valueOf(channel + 1);
				String ampName = "AC_AMP_" + String.valueOf(channel + 1);
				// As with DC, the value is derived only when power and current are mapped
				// directly, so getAcCurrent and getAcPower each read their own channel and the two
				// calls cannot recurse.
				if((channelIndex.get(pwrName) != null) &&
				   (channelIndex.get(ampName) != null)) {
					double ampValue = getAcCurrent(channel);
					acVoltage = ampValue <= 0.0 ? 0.0 : getAcPower(channel) * 1000.0f / ampValue;
				}
			}
		}		
		return acVoltage;
	}
	public double getAcCurrent(int channel) {
		double acCurrent = 0.0;
		if (hasLiveSource())
			acCurrent = liveSource.getAcCurrent(channel);
		else {
			String ampName = "AC_AMP_" + String.valueOf(channel + 1);
			Integer ampIdx = channelIndex.get(ampName);
			if  (ampIdx != null) {
				acCurrent = (float) channelValue(ampName);
			} else {
				String pwrName = "AC_PWR_" + String.valueOf(channel + 1);
				String vltName = "AC_VLT_" + String.valueOf(channel + 1);
				if((channelIndex.get(pwrName) != null) &&
				   (channelIndex.get(vltName) != null)) {
					double vltValue = getAcVoltage(channel);
					acCurrent = vltValue <= 0.0 ? 0.0 : getAcPower(channel) * 1000.0f / vltValue;
				}
			}
		}		
		return acCurrent;
	}
	void setLifetimeEnergy(double value) {this.totalEnergy = value; }
	public double getTotalEnergy() {
		// The value from setLifetimeEnergy is returned only while no live source is attached.
		return hasLiveSource() ? liveSource.getGridPower() : totalEnergy;
	}
	void setSerial(String serial) {
		this.serial = serial;
		// Device-detail setters raise dirty, which isDirty reports.
		dirty = true;
	}
	String getSerial() { return serial; }
	void setModel(String model) {
		this.model = model;
		dirty = true;
	}
	String getModel() { return model; }
	void setCapacity(double capacity) {
		this.capacity = capacity;
		dirty = true;
	}
	double getCapacity() { return capacity; }
	void setPeakOutput(double peakOutput) {
		this.peakOutput = peakOutput;
		dirty = true;
	}
	double getPeakOutput() { return peakOutput; }
	void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
		dirty = true;
	}
	int getChannelCount() { return channelCount; }
	boolean isDirty() { return dirty; }
	void addStatuses(List<StatusEntity> newList) {
		// DatabaseUpdater merges into the live map, which getStatusMap and getStatusEntries hand
		// out directly.
		DatabaseUpdater.mergeStatusEntities(statusHistory, newList);
	}
	boolean hasStatuses() { return !statusHistory.isEmpty(); }
	public Set<Map.Entry<Date, StatusEntity>> getStatusEntries() {
		return statusHistory.entrySet();
	}
	/**
	 * Returns the field itself, not a copy, so changes made through it alter this history.
	 */
	public TreeMap<Date, StatusEntity> getStatusMap() { return statusHistory; }
	void addOutputs(List<OutputEntity> newList) {
		DatabaseUpdater.mergeOutputEntities(outputHistory, newList);
	}
	boolean hasOutputs() { return !outputHistory.isEmpty(); }
	public Set<Map.Entry<Date, OutputEntity>> getOutputEntries() {
		return outputHistory.entrySet();
	}
	public TreeMap<Date, OutputEntity> getOutputMap() { return outputHistory; }
	
	void addEvents(List<EventEntity> newList) {
		DatabaseUpdater.mergeEventEntities(eventHistory, newList);
	}
	boolean hasEvents() { return !eventHistory.isEmpty(); }
	public Set<Map.Entry<Integer, EventEntity>> getEventEntries() {
		return eventHistory.entrySet();
	}
	public TreeMap<Integer, EventEntity> getEventMap() { return eventHistory; }
	
	// Reads the mapped V5..V12 value of the latest status entry.
	private double channelValue(String name) {
		double result = 0.0;
		Integer channelNum = channelIndex.get(name);
		// An unmapped name gives 0, and so does a mapped name when no status is held.
		if (channelNum != null) {
			StatusEntity latest = latestStatus();
			if (latest != null) {			
				// channelIndex only ever holds numbers 5 to 12, and each has a case here.
				switch (channelNum) {
				case 6: result = latest.getV6();
					break;
				case 7: result = latest.getV7();
					break;
				case 8: result = latest.getV8();
					break;
				case 9: result = latest.getV9();
					break;
				case 10: result = latest.getV10();
					break;
				case 11: result = latest.getV11();
					break;
				case 12: result = latest.getV12();
					break;
				case 5: result = latest.getV5();
					break;
				}
			}
		}
		return result;
	}
}
