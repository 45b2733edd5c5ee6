/*
 * Combines several inverters into one view and sums or checks their readings per timestamp. Each
 * inverter must be registered first, because addStatuses, addOutputs and addEvents look up the
 * InverterSeries that register created and attach the given map to it. Every status and output
 * date from all inverters is also kept in sorted sets, so a caller can walk each timestamp once.
 * The per-date methods forward to every series and combine the results, while the *Total methods
 * and getMaxTemperature read each series' InverterHistory current values. clear empties all four
 * collections so the aggregator can be filled again.
 */
package au.com.daldarex.solar.android;

import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeSet;

public class InverterAggregator {
	/**
	 * Keeps registration order; getFirstInverter reads index 0 of it, while inverterData is a
	 * HashMap with no order, so the summing methods visit series in no fixed order.
	 */
	private final List<InverterEntity>									inverters = new ArrayList<InverterEntity>(); 
	private final Map<InverterEntity, InverterSeries>	inverterData = new HashMap<InverterEntity, InverterSeries>();
	/**
	 * Holds the keys of every status map added, in one set. TreeSet keeps them ascending and drops
	 * duplicates, so a time that several inverters share appears once.
	 */
	private final Set<Date>										statusDates = new TreeSet<Date>();
	private final Set<Date>										outputDates = new TreeSet<Date>();
	
	public InverterAggregator() {}
	
	public void clear() {
		inverters.clear();
		inverterData.clear();
		statusDates.clear();
		outputDates.clear();
	}
	
	/**
	 * Registering the same inverter again replaces its series in inverterData but adds a second
	 * entry to inverters.
	 */
	public void register(InverterEntity inverter, InverterHistory history, boolean active) {
		inverters.add(inverter);
		inverterData.put(inverter, new InverterSeries(history, active));
	}
	
	/**
	 * The inverter must already be registered, or the lookup returns null and the call throws
	 * NullPointerException. The map is stored by reference, not copied, and its dates join
	 * statusDates.
	 */
	public void addStatuses(InverterEntity inverter, NavigableMap<Date,StatusEntity> statusMap) {
		inverterData.get(inverter).setStatusMap(statusMap);
		for (Date date : statusMap.keySet())
			if (!statusDates.contains(date))
				statusDates.add(date);
	}
	
	public Set<Date> getStatusDates() { return statusDates; }
	
	public void addOutputs(InverterEntity inverter, NavigableMap<Date,OutputEntity> outputMap) {
		inverterData.get(inverter).setOutputMap(outputMap);
		for (Date date : outputMap.keySet())
			if (!outputDates.contains(date))
				outputDates.add(date);
	}
	
	// Returns the output dates with any missing days in between filled in.
	public Set<Date> getOutputDates() {
		// An empty set is returned as the field itself; otherwise a new set is built and returned.
		if (outputDates.isEmpty())
			return outputDates;
		
		Set<Date> padded = new TreeSet<Date>();
		GregorianCalendar next = null;
		for (Date date : outputDates) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			
			// next holds the previous date's calendar, stepped one day at a time to add each
			// skipped day. Example: after 30 Dec comes 2 Jan; 31 Dec is added by the year test, 1
			// Jan by the day-of-year test, and 2 Jan ends the loop. Filler dates keep the previous
			// date's time of day, and two dates on the same day add nothing.
			if (next != null) {
				next.add(Calendar.DAY_OF_YEAR, 1);
				while ((next.get(Calendar.DAY_OF_YEAR) < cal.get(Calendar.DAY_OF_YEAR)) ||
					   (next.get(Calendar.YEAR) < cal.get(Calendar.YEAR))) {
					padded.add(next.getTime());
					next.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
			
			padded.add(date);
			// cal becomes next and is advanced in place on the next pass; date was already added,
			// so this does not change it.
			next = cal;
		}
		
		return padded;
	}
	
	public void addEvents(InverterEntity inverter, NavigableMap<Integer,EventEntity> eventMap) {
		inverterData.get(inverter).setEventMap(eventMap);
	}
	
	public Map<Integer,EventEntity> getEvents(InverterEntity inverter) {
		InverterSeries series = inverterData.get(inverter);
		return series == null ? null : series.getEventMap();
	}
	
	public Collection<InverterSeries> getInverterData() { return inverterData.values(); }
	
	/**
	 * True when no series are registered.
	 */
	public boolean allActive() {
		for (InverterSeries series : getInverterData())
			if (series.isActive() == false)
				return false;
		
		return true;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when nothing is registered, and getFirstHistory inherits
	 * that rule.
	 */
	public InverterEntity getFirstInverter()  {
		return inverters.get(0);
	}
	
	public InverterHistory getHistory(InverterEntity inverter) {
		InverterSeries series = inverterData.get(inverter);
		return series == null ? null : series.getInverter(); 
	}
	
	public InverterHistory getFirstHistory() {
		return inverterData.get(getFirstInverter()).getInverter(); 
	}
	
	/**
	 * Call this for a date before getDayEnergyAt for that date, so each series can fix its data
	 * source from the first status it finds.
	 */
	public void checkSource(Date statusDate) {
		for (InverterSeries series : getInverterData()) {
			series.checkSource(statusDate);
		}
	}
	
	public boolean allHaveData(Date statusDate) {
		boolean complete = true;
		for (InverterSeries series : getInverterData()) {
			// Once a series is incomplete, the && stops the remaining series from being asked. The
			// result is true when no series are registered.
			complete = complete && series.isComplete(statusDate);
		}
		return complete;
	}
	
	public long getPowerAt(Date statusDate) {
		long totalPower = 0;
		for (InverterSeries series : getInverterData()) {
			totalPower += series.getPowerAt(statusDate);
		}
		return totalPower;
	}	

	/**
	 * A series with no status at this date adds its last day energy instead, so dates should be
	 * walked in ascending order.
	 */
	public double getDayEnergyAt(Date statusDate) {
		double total = 0;
		for (InverterSeries series : getInverterData()) {
			total += series.getDayEnergyAt(statusDate);
		}
		return total;
	}

	/**
	 * Unlike getDayEnergyAt, a missing output entry adds 0 rather than a carried value.
	 */
	public double getOutputDayEnergyAt(Date statusDate) {
		double total = 0;
		for (InverterSeries series : getInverterData()) {
			total += series.getOutputDayEnergyAt(statusDate);
		}
		return total;
	}
	
	public boolean allHaveLiveSource() {
		for (InverterSeries series : getInverterData()) {
			if (!series.hasLiveSource())
				return false;
		}
		return true;
	}
	
	public double getPvDayEnergyTotal() {
		double totalPvDayEnergy = 0.0;
		for (InverterSeries series : getInverterData()) {
			totalPvDayEnergy += series.getInverter().getPvDayEnergy();
		}
		return(totalPvDayEnergy);
	}
	
	public double getTotalEnergyTotal() {
		double totalEnergy = 0.0;
		for (InverterSeries series : getInverterData()) {
			totalEnergy += series.getInverter().getTotalEnergy();
		}
		return(totalEnergy);
	}
	
	public float getPvPowerTotal() {
		float totalPower = 0.0f;
		for (InverterSeries series : getInverterData()) {
			totalPower += series.getInverter().getPvPower();
		}
		return(totalPower);
	}
	
	public float getMaxTemperature() {
		// Because the maximum starts at 0, no series, or readings all at or below 0, give 0.
		float maxTemp = 0.0f;
		for (InverterSeries series : getInverterData()) {
			float temp = series.getInverter().getTemperature();
			if (temp > maxTemp)
				maxTemp = temp;
		}
		return(maxTemp);
	}
}
