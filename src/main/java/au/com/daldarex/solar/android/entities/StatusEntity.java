/*
 * Holds one timed set of inverter readings as an ORMLite row, keyed by the pair of inverter and
 * date-time. equals, hashCode and compareTo use only that pair and ignore every reading. Readings
 * arrive through plain setters. uploaded is stored as a column, while modified lives only in
 * memory. The source column collects DataSource bits through addSource and is tested by
 * isDataSource. clone gives a copy with its own Date objects but the same inverter object, so a
 * caller can change a copy's readings without touching the original.
 */
package au.com.daldarex.solar.android.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * The database entity for one intra-day status reading. Each inverter has many of these,
 * unique per inverter and time; the sibling of OutputEntity, which holds a day's output.
 */

@DatabaseTable(tableName = "status")
public class StatusEntity implements PVOutputCache, Serializable, Cloneable, Comparable<StatusEntity>
{
	/**
	 * Assigned by the database on insert; it stays 0 on an object built here until it is saved.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Part of the unique pair with date_time, so the table holds at most one row per inverter per
	 * instant. foreignAutoRefresh makes a query load the whole inverter row, not just its id.
	 */
	@DatabaseField(columnName="inverter", uniqueCombo=true, foreign = true, foreignAutoRefresh = true)
	private InverterEntity inverter;

	/**
	 * Stored as epoch milliseconds and required, so a row needs a time before it can be saved.
	 * There is no setter, so the two-argument constructor is the way to set it.
	 */
	@DatabaseField(columnName = "date_time", uniqueCombo=true, canBeNull=false, dataType=DataType.DATE_LONG)
	private Date dateTime;

	/**
	 * This and the readings below are primitives, so any one never set reads as 0, not as missing.
	 */
	@DatabaseField(columnName="power", canBeNull=true)
	private long power;

	@DatabaseField(columnName="energy", canBeNull=true)
	private double energy;

	@DatabaseField(columnName="day_energy", canBeNull=true)
	private double dayEnergy;

	@DatabaseField(columnName="live_day_energy", canBeNull=true)
	private double liveDayEnergy;

	@DatabaseField(columnName="live_power", canBeNull=true)
	private long livePower;

	@DatabaseField(columnName="live_voltage", canBeNull=true)
	private double liveVoltage;

	@DatabaseField(columnName="live_device_temperature", canBeNull=true)
	private float liveDeviceTemperature;

	@DatabaseField(columnName="live_pdc0", canBeNull=true)
	private long livePdc0;

	@DatabaseField(columnName="live_pdc1", canBeNull=true)
	private long livePdc1;

	@DatabaseField(columnName="live_udc0", canBeNull=true)
	private double liveUdc0;

	@DatabaseField(columnName="live_udc1", canBeNull=true)
	private double liveUdc1;

	@DatabaseField(columnName="live_idc0", canBeNull=true)
	private double liveIdc0;

	@DatabaseField(columnName="live_idc1", canBeNull=true)
	private double liveIdc1;

	@DatabaseField(columnName="live_pac0", canBeNull=true)
	private long livePac0;

	@DatabaseField(columnName="live_pac1", canBeNull=true)
	private long livePac1;

	@DatabaseField(columnName="live_pac2", canBeNull=true)
	private long livePac2;

	@DatabaseField(columnName="live_uac0", canBeNull=true)
	private double liveUac0;

	@DatabaseField(columnName="live_uac1", canBeNull=true)
	private double liveUac1;

	@DatabaseField(columnName="live_uac2", canBeNull=true)
	private double liveUac2;

	@DatabaseField(columnName="live_iac0", canBeNull=true)
	private double liveIac0;

	@DatabaseField(columnName="live_iac1", canBeNull=true)
	private double liveIac1;

	@DatabaseField(columnName="live_iac2", canBeNull=true)
	private double liveIac2;

	@DatabaseField(columnName="live_grid_freq", canBeNull=true)
	private double liveGridFreq;

	@DatabaseField(columnName="live_bat_cha_stt", canBeNull=true)
	private long liveBatChaStt;

	@DatabaseField(columnName="live_bat_tmp_val", canBeNull=true)
	private long liveBatTmpVal;

	@DatabaseField(columnName="live_bat_vol", canBeNull=true)
	private double liveBatVol;

	@DatabaseField(columnName="live_bat_amp", canBeNull=true)
	private double liveBatAmp;

	@DatabaseField(columnName="pvo_power", canBeNull=true)
	private long pvoPower;

	@DatabaseField(columnName="pvo_day_energy", canBeNull=true)
	private double pvoDayEnergy;

	@DatabaseField(columnName="pvo_power_consumption", canBeNull=true)
	private long pvoPowerConsumption;

	@DatabaseField(columnName="pvo_energy_consumption", canBeNull=true)
	private double pvoEnergyConsumption;

	@DatabaseField(columnName="v5", canBeNull=true)
	private double v5;

	@DatabaseField(columnName="v6", canBeNull=true)
	private double v6;

	@DatabaseField(columnName="v7", canBeNull=true)
	private double v7;

	@DatabaseField(columnName="v8", canBeNull=true)
	private double v8;

	@DatabaseField(columnName="v9", canBeNull=true)
	private double v9;

	@DatabaseField(columnName="v10", canBeNull=true)
	private double v10;

	@DatabaseField(columnName="v11", canBeNull=true)
	private double v11;

	@DatabaseField(columnName="v12", canBeNull=true)
	private double v12;

	/**
	 * Returned through the PVOutputCache interface. It is null until a caller sets it, and clone
	 * copies it rather than sharing it.
	 */
	@DatabaseField(columnName="pvo_updated_date", dataType=DataType.DATE_LONG, canBeNull=true)
	private Date pvoUpdatedDate;

	/**
	 * Milliseconds added to dateTime when uploading by the phone's time rather than the
	 * inverter's. Nothing records one, so it stays 0.
	 */
	@DatabaseField(columnName="time_difference", canBeNull=true)
	private long timeDifference;

	/**
	 * Bit set of DataSource codes, as in OutputEntity.
	 */
	@DatabaseField(columnName="source", canBeNull=false)
	private int source;

	/**
	 * Persisted flag; false on a new object until setUploaded changes it.
	 */
	@DatabaseField(columnName="uploaded", canBeNull=true)
	private boolean uploaded = false;

	/**
	 * Not a database column, as in OutputEntity.
	 */
	private boolean modified = false;

	/**
	 * ORMLite builds the objects it reads from the table through this no-argument constructor and
	 * then fills the fields, so it must stay.
	 */
	public StatusEntity()
	{

	}

	/**
	 * Sets only the key pair; every reading starts at 0 and source starts with no bits.
	 */
	public StatusEntity(InverterEntity inverter, Date dateTime)
	{
		this.inverter = inverter;
		this.dateTime = dateTime;
	}

	public InverterEntity getInverter()
	{
		return inverter;
	}

	public Date getDateTime()
	{
		return dateTime;
	}

	/**
	 * Gives PVOutputCache users the row's time as its cache date.
	 */
	@Override
	public Date getCacheDate()
	{
		return getDateTime();
	}

	public long getPower()
	{
		return power;
	}

	public void setPower(long power)
	{
		this.power = power;
	}

	public double getEnergy()
	{
		return energy;
	}

	public void setEnergy(double energy)
	{
		this.energy = energy;
	}

	public double getDayEnergy()
	{
		return dayEnergy;
	}

	public void setDayEnergy(double dayEnergy)
	{
		this.dayEnergy = dayEnergy;
	}

	public double getLiveDayEnergy()
	{
		return liveDayEnergy;
	}

	public void setLiveDayEnergy(double liveDayEnergy)
	{
		this.liveDayEnergy = liveDayEnergy;
	}

	public long getLivePower()
	{
		return livePower;
	}

	public void setLivePower(long livePower)
	{
		this.livePower = livePower;
	}

	public double getLiveVoltage()
	{
		return liveVoltage;
	}

	public void setLiveVoltage(double liveVoltage)
	{
		this.liveVoltage = liveVoltage;
	}

	public float getLiveDeviceTemperature()
	{
		return liveDeviceTemperature;
	}

	public void setLiveDeviceTemperature(float liveDeviceTemperature)
	{
		this.liveDeviceTemperature = liveDeviceTemperature;
	}

	public long getLivePdc0()
	{
		return livePdc0;
	}

	public void setLivePdc0(long livePdc0)
	{
		this.livePdc0 = livePdc0;
	}

	public long getLivePdc1()
	{
		return livePdc1;
	}

	public void setLivePdc1(long livePdc1)
	{
		this.livePdc1 = livePdc1;
	}

	public double getLiveUdc0()
	{
		return liveUdc0;
	}

	public void setLiveUdc0(double liveUdc0)
	{
		this.liveUdc0 = liveUdc0;
	}

	public double getLiveUdc1()
	{
		return liveUdc1;
	}

	public void setLiveUdc1(double liveUdc1)
	{
		this.liveUdc1 = liveUdc1;
	}

	public double getLiveIdc0()
	{
		return liveIdc0;
	}

	public void setLiveIdc0(double liveIdc0)
	{
		this.liveIdc0 = liveIdc0;
	}

	public double getLiveIdc1()
	{
		return liveIdc1;
	}

	public void setLiveIdc1(double liveIdc1)
	{
		this.liveIdc1 = liveIdc1;
	}

	public long getLivePac0()
	{
		return livePac0;
	}

	public void setLivePac0(long livePac0)
	{
		this.livePac0 = livePac0;
	}

	public long getLivePac1()
	{
		return livePac1;
	}

	public void setLivePac1(long livePac1)
	{
		this.livePac1 = livePac1;
	}

	public long getLivePac2()
	{
		return livePac2;
	}

	public void setLivePac2(long livePac2)
	{
		this.livePac2 = livePac2;
	}

	public double getLiveUac0()
	{
		return liveUac0;
	}

	public void setLiveUac0(double liveUac0)
	{
		this.liveUac0 = liveUac0;
	}

	public double getLiveUac1()
	{
		return liveUac1;
	}

	public void setLiveUac1(double liveUac1)
	{
		this.liveUac1 = liveUac1;
	}

	public double getLiveUac2()
	{
		return liveUac2;
	}

	public void setLiveUac2(double liveUac2)
	{
		this.liveUac2 = liveUac2;
	}

	public double getLiveIac0()
	{
		return liveIac0;
	}

	public void setLiveIac0(double liveIac0)
	{
		this.liveIac0 = liveIac0;
	}

	public double getLiveIac1()
	{
		return liveIac1;
	}

	public void setLiveIac1(double liveIac1)
	{
		this.liveIac1 = liveIac1;
	}

	public double getLiveIac2()
	{
		return liveIac2;
	}

	public void setLiveIac2(double liveIac2)
	{
		this.liveIac2 = liveIac2;
	}

	public double getLiveGridFreq()
	{
		return liveGridFreq;
	}

	public void setLiveGridFreq(double liveGridFreq)
	{
		this.liveGridFreq = liveGridFreq;
	}

	public long getLiveBatChaStt()
	{
		return liveBatChaStt;
	}

	public void setLiveBatChaStt(long liveBatChaStt)
	{
		this.liveBatChaStt = liveBatChaStt;
	}

	public long getLiveBatTmpVal()
	{
		return liveBatTmpVal;
	}

	public void setLiveBatTmpVal(long liveBatTmpVal)
	{
		this.liveBatTmpVal = liveBatTmpVal;
	}

	public double getLiveBatVol()
	{
		return liveBatVol;
	}

	public void setLiveBatVol(double liveBatVol)
	{
		this.liveBatVol = liveBatVol;
	}

	public double getLiveBatAmp()
	{
		return liveBatAmp;
	}

	public void setLiveBatAmp(double liveBatAmp)
	{
		this.liveBatAmp = liveBatAmp;
	}

	public long getPvoPower()
	{
		return pvoPower;
	}

	public void setPvoPower(long pvoPower)
	{
		this.pvoPower = pvoPower;
	}

	public double getPvoDayEnergy()
	{
		return pvoDayEnergy;
	}

	public void setPvoDayEnergy(double pvoDayEnergy)
	{
		this.pvoDayEnergy = pvoDayEnergy;
	}

	public long getPvoPowerConsumption()
	{
		return pvoPowerConsumption;
	}

	public void setPvoPowerConsumption(long pvoPowerConsumption)
	{
		this.pvoPowerConsumption = pvoPowerConsumption;
	}

	public double getPvoEnergyConsumption()
	{
		return pvoEnergyConsumption;
	}

	public void setPvoEnergyConsumption(double pvoEnergyConsumption)
	{
		this.pvoEnergyConsumption = pvoEnergyConsumption;
	}

	public double getV5()
	{
		return v5;
	}

	public void setV5(double v5)
	{
		this.v5 = v5;
	}

	public double getV6()
	{
		return v6;
	}

	public void setV6(double v6)
	{
		this.v6 = v6;
	}

	public double getV7()
	{
		return v7;
	}

	public void setV7(double v7)
	{
		this.v7 = v7;
	}

	public double getV8()
	{
		return v8;
	}

	public void setV8(double v8)
	{
		this.v8 = v8;
	}

	public double getV9()
	{
		return v9;
	}

	public void setV9(double v9)
	{
		this.v9 = v9;
	}

	public double getV10()
	{
		return v10;
	}

	public void setV10(double v10)
	{
		this.v10 = v10;
	}

	public double getV11()
	{
		return v11;
	}

	public void setV11(double v11)
	{
		this.v11 = v11;
	}

	public double getV12()
	{
		return v12;
	}

	public void setV12(double v12)
	{
		this.v12 = v12;
	}

	@Override
	public Date getPvoUpdatedDate()
	{
		return pvoUpdatedDate;
	}

	public void setPvoUpdatedDate(Date pvoUpdatedDate)
	{
		this.pvoUpdatedDate = pvoUpdatedDate;
	}

	public long getTimeDifference()
	{
		return timeDifference;
	}

	public int getSource()
	{
		return source;
	}

	public boolean isUploaded()
	{
		return uploaded;
	}

	public void setUploaded(boolean uploaded)
	{
		this.uploaded = uploaded;
	}

	public void addSource(DataSource source)
	{
		// OR-ing keeps earlier sources, and adding one twice changes nothing: with source 1,
		// adding code 4 gives 5, and adding 4 again still gives 5.
		this.source |= source.getCode();
	}

	@Override
	public boolean isDataSource(DataSource source)
	{
		// True when any bit of the code is set in source: with source 5, a code of 4 gives 5 & 4 =
		// 4, which is true, and a code of 2 gives 0, which is false.
		return (getSource() & source.getCode()) > 0;
	}

	public void setModified(boolean modified)
	{
		// Not persisted, so it is false again on any object read back from the database.
		this.modified = modified;
	}

	public boolean isModified()
	{
		return modified;
	}

	@Override
	public Object clone()
	{
		try
		{
			// super.clone copies every field, including the inverter reference, which the copy
			// then shares with the original.
			StatusEntity obj = (StatusEntity)super.clone();
			// Date is mutable, so each date is cloned. Otherwise, changing the time on a copy's
			// date would also move the original's.
			obj.dateTime = dateTime == null ? null : (Date)dateTime.clone();
			obj.pvoUpdatedDate = pvoUpdatedDate == null ? null : (Date) pvoUpdatedDate.clone();
			return obj;
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so this catch is not expected to run. An
			// AssertionError marks it as impossible instead of returning null.
			throw new AssertionError(e);
		}
	}

	@Override
	public int hashCode()
	{
		// Hashes only the key pair that equals compares, so equal objects hash alike. With both
		// fields null the result is (25 + 0) * 5 + 0 = 125.
		int hash=25;
		hash += ((inverter == null) ? 0 : inverter.hashCode());
		hash *= 5;
		hash += ((dateTime == null) ? 0 : dateTime.hashCode());
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		// Uses getClass rather than instanceof, so a subclass instance is never equal to a
		// StatusEntity.
		if (obj != null && getClass() == obj.getClass())
		{
			StatusEntity other = (StatusEntity) obj;
			// Readings are ignored: two objects for the same inverter and time are equal even if
			// every reading differs, which matches the table's unique pair.
			if ((inverter == null ? other.inverter == null : inverter.equals(other.inverter)) &&
				(dateTime == null ? other.dateTime == null : dateTime.equals(other.dateTime)))
				result = true;
		}
		return result;
	}

	@Override
	public int compareTo(StatusEntity status)
	{
		// Orders by inverter, then by time, with nulls last, as OutputEntity.compareTo.
		int result = -1;
		// A null argument throws NullPointerException here. result starts at -1, which covers the
		// case where this side has a value and the other side is null.
		if (inverter != null && status.inverter != null)
		{
			int tempResult = inverter.compareTo(status.inverter);
			if (tempResult != 0)
				result = tempResult;
			else
			{
				// The inverters tie, so the times decide: this at 10:00 and the other at 10:05
				// gives a negative result.
				if (dateTime != null && status.dateTime != null)
					result = dateTime.compareTo(status.dateTime);
				else
				{
					// Reached only when one time is null. A null time here sorts after a set one
					// (1), two nulls tie (0), and a set time here keeps -1.
					if (dateTime == null)
						result = status.dateTime == null ? 0 : 1;
				}
			}
		}
		else
		{
			// Same rule for inverters: a null here gives 1, or 0 against another null; a set
			// inverter against a null one keeps -1.
			if (inverter == null)
				result = status.inverter == null ? 0 : 1;
		}
		return result;
	}
}
