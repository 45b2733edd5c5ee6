/*
 * Follows one inverter's status, output and event maps while dates are walked, choosing per point
 * whether inverter or PVOutput values apply. InverterAggregator attaches the maps after
 * construction, so a lookup made before its map is set throws NullPointerException. Two pieces of
 * state carry across calls. statusSeen and pvoutputOnly are fixed by the first checkSource call
 * that finds a status. lastDayEnergy carries the latest day energy over dates with no status, and
 * isComplete also reads it. Dates therefore need to be visited in ascending order, with
 * checkSource before getDayEnergyAt.
 */
package au.com.daldarex.solar.android;

import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import com.workplacesystems.utilsj.Callback;
import com.workplacesystems.utilsj.collections.SyncUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

public final class InverterSeries {
	private NavigableMap<Date, StatusEntity> statusMap = null;
	private NavigableMap<Date, OutputEntity> outputMap = null;
	private NavigableMap<Integer, EventEntity> eventMap = null;
	private final InverterHistory inverter;
	private final boolean active;
	private boolean statusSeen = false;
	private boolean pvoutputOnly = false;
	/**
	 * Holds the day energy from the most recent getDayEnergyAt that found a status; it is 0 until
	 * one is found.
	 */
	private double lastDayEnergy = 0.0;

	public InverterSeries(InverterHistory inverter, boolean active) {
		this.inverter = inverter;
		this.active = active;
	}		
	public InverterHistory getInverter() { return inverter; }
	public NavigableMap<Date, StatusEntity> getStatusMap() { return statusMap; }
	public void setStatusMap(NavigableMap<Date, StatusEntity> statusMap) {
		this.statusMap = statusMap;
	}
	public NavigableMap<Date, OutputEntity> getOutputMap() { return outputMap; }
	public void setOutputMap(NavigableMap<Date, OutputEntity> outputMap) {
		this.outputMap = outputMap;
	}
	public void setEventMap(NavigableMap<Integer, EventEntity> eventMap) { this.eventMap = eventMap; }
	public NavigableMap<Integer, EventEntity> getEventMap() { return eventMap; }
	public boolean isActive() { return active; }
	
	// A missing point only counts as complete when no later status follows it.
	boolean isComplete(final Date when) {
		// A day energy of zero so far counts as complete, for example before any status or after a
		// status whose energy was 0.
		if (lastDayEnergy == 0.0)
			return true;
		StatusEntity point = getStatusMap().get(when);
		if (point != null)
			return true;
		
		// Reads a tail of the map under SyncUtils read synchronisation on that map. Example: with
		// statuses at 10:00 and 10:10, 10:05 is incomplete, while 10:15 is complete because
		// tailMap leaves out when and nothing follows it.
		return SyncUtils.synchronizeRead(getStatusMap(), 
				new Callback<Boolean>() {
					@Override
					protected void evaluate() {
						NavigableMap<Date,StatusEntity> postset = 
							getStatusMap().tailMap(when, false);
						Set<Map.Entry<Date,StatusEntity>> entries = postset.entrySet();
						Iterator<Map.Entry<Date, StatusEntity>> check = 
							entries.iterator();
						setResult(Boolean.valueOf(!check.hasNext()));				
				}}).booleanValue();
	}
	
	void checkSource(Date when) {
		if (!statusSeen) {
			StatusEntity point = getStatusMap().get(when);
			if (point != null) {
				statusSeen = true;
				// Only a status from PVOutput alone sets pvoutputOnly; one flagged with both
				// sources leaves it false. Later statuses never change the choice.
				pvoutputOnly = point.isDataSource(DataSource.PVOutput) &&
						  !point.isDataSource(DataSource.Inverter);
			}
		}
	}
	
	long getPowerAt(Date when) {
		StatusEntity point = getStatusMap().get(when);
		if (point == null)
			return 0;
		// Inverter-sourced points use their own power and all others use PVOutput power; a missing
		// point adds 0.
		return point.isDataSource(DataSource.Inverter) ? point.getPower() : point.getPvoPower();
	}
	
	double getDayEnergyAt(Date when) {
		StatusEntity point = getStatusMap().get(when);
		if (point == null)
			return lastDayEnergy;
		
		// The pvoutputOnly test keeps a series that began on PVOutput data on PVOutput day energy,
		// even when a later point also comes from the inverter.
		lastDayEnergy = point.isDataSource(DataSource.Inverter) && !pvoutputOnly ?
				point.getDayEnergy() : point.getPvoDayEnergy();
		return lastDayEnergy;		
	}
	
	double getOutputDayEnergyAt(Date when) {
		OutputEntity point = getOutputMap().get(when);
		if (point == null)
			return 0.0;
		
		// Output points choose their source only from their own flag, with no pvoutputOnly check.
		return point.isDataSource(DataSource.Inverter) ?
			point.getDayEnergy() : point.getPvoDayEnergy();
	}
	
	boolean hasLiveSource() {
		return inverter.hasLiveSource(); 
	}
}
