/*
 * Persists one inverter's output for one day through ORMLite. It combines the locally recorded
 * energy figures with the weather, peak and import figures kept in the pvo columns, plus a bitmask
 * of the data sources that contributed. equals, hashCode and compareTo use only the inverter and
 * date pair, matching the table's unique combination, so the generated id and every value column
 * are ignored there. The PVOutputCache methods expose the date, the pvo update time and the source
 * test, and clone gives callers a separate copy to edit.
 */
package au.com.daldarex.solar.android.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * The database entity for a day's output. Each inverter has many of these,
 * unique per inverter and date. The primary key is a generated id rather
 * than the date.
 */

@DatabaseTable(tableName = "output")
public class OutputEntity implements PVOutputCache, Serializable, Cloneable, Comparable<OutputEntity>
{
	/**
	 * Surrogate key assigned by the database on insert; it stays 0 on an unsaved instance and
	 * plays no part in equality.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * Stored as the inverter's foreign key and, through foreignAutoRefresh, reloaded as a full
	 * InverterEntity when this row is read. Together with date it forms the unique combination, so
	 * a second row for the same inverter and date is rejected.
	 */
	@DatabaseField(columnName="inverter", uniqueCombo=true, foreign = true, foreignAutoRefresh = true)
	private InverterEntity inverter;

	/**
	 * DATE_LONG stores the value as epoch milliseconds, so the unique combination treats two dates
	 * as equal only when they match to the millisecond.
	 */
	@DatabaseField(columnName = "date", uniqueCombo=true, canBeNull=false, dataType=DataType.DATE_LONG)
	private Date date;

	@DatabaseField(columnName = "day_energy", canBeNull=true)
	private double dayEnergy;
	
	@DatabaseField(columnName = "total_energy", canBeNull=true)
	private double totalEnergy;

	@DatabaseField(columnName = "finalised", canBeNull=false)
	private boolean finalised;
	
	@DatabaseField(columnName="pvo_day_energy", canBeNull=true)
	private double pvoDayEnergy;
	
	@DatabaseField(columnName="pvo_energy_exported", canBeNull=true)
	private double pvoEnergyExported;
	
	@DatabaseField(columnName="pvo_energy_consumption", canBeNull=true)
	private double pvoEnergyConsumption;
	
	@DatabaseField(columnName="pvo_peak_power", canBeNull=true)
	private long pvoPeakPower;
	
	@DatabaseField(columnName="pvo_peak_time", canBeNull=true)
	private String pvoPeakTime;
	
	@DatabaseField(columnName="pvo_condition", canBeNull=true)
	private String pvoCondition;
	
	@DatabaseField(columnName="pvo_min_temp", canBeNull=true)
	private long pvoMinTemp;
	
	@DatabaseField(columnName="pvo_max_temp", canBeNull=true)
	private long pvoMaxTemp;
	
	@DatabaseField(columnName="pvo_peak_energy_import", canBeNull=true)
	private double pvoPeakEnergyImport;
	
	@DatabaseField(columnName="pvo_off_peak_energy_import", canBeNull=true)
	private double pvoOffPeakEnergyImport;
	
	@DatabaseField(columnName="shoulder_energy_import", canBeNull=true)
	private double shoulderEnergyImport;

	@DatabaseField(columnName="high_shoulder_energy_import", canBeNull=true)
	private double highShoulderEnergyImport;

	@DatabaseField(columnName="pvo_finalised", canBeNull=false)
	private boolean pvoFinalised;
	
	@DatabaseField(columnName="pvo_updated_date", dataType=DataType.DATE_LONG, canBeNull=true)
	private Date pvoUpdatedDate;

	/**
	 * Bitmask of DataSource codes, combined with OR by addSource and addSources and tested with
	 * AND by isDataSource; 0 means no source has been recorded.
	 */
	@DatabaseField(columnName="source", canBeNull=false)
	private int source;

	@DatabaseField(columnName="uploaded", canBeNull=true)
	private boolean uploaded = false;
	
	/**
	 * Has no DatabaseField annotation, so it is never written to a column and a freshly loaded row
	 * starts with false; it is also left out of equals and hashCode.
	 */
	private boolean modified = false;
	
	public OutputEntity()
	{
		
	}
	
	/**
	 * Sets only the identity pair; every value field keeps its Java default (0, false or null)
	 * until it is set.
	 */
	public OutputEntity (InverterEntity inverter, Date date)
	{
		this.inverter = inverter;
		this.date = date;
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public InverterEntity getInverter()
	{
		return inverter;
	}
	
	public void setInverter(InverterEntity inverter)
	{
		this.inverter = inverter;
	}
	
	public Date getDate()
	{
		return date;
	}
	
	public void setDate(Date date)
	{
		this.date = date;
	}

	@Override
	public Date getCacheDate()
	{
		return getDate();
	}

	public double getDayEnergy()
	{
		return dayEnergy;
	}

	public void setDayEnergy(double dayEnergy)
	{
		this.dayEnergy = dayEnergy;
	}

	public double getTotalEnergy()
	{
		return totalEnergy;
	}

	public void setTotalEnergy(double totalEnergy)
	{
		this.totalEnergy = totalEnergy;
	}

	public boolean isFinalised()
	{
		return finalised;
	}

	public void setFinalised(boolean finalised)
	{
		this.finalised = finalised;
	}

	public double getPvoDayEnergy()
	{
		return pvoDayEnergy;
	}

	public void setPvoDayEnergy(double pvoDayEnergy)
	{
		this.pvoDayEnergy = pvoDayEnergy;
	}

	public double getPvoEnergyExported()
	{
		return pvoEnergyExported;
	}

	public void setPvoEnergyExported(double pvoEnergyExported)
	{
		this.pvoEnergyExported = pvoEnergyExported;
	}

	public double getPvoEnergyConsumption()
	{
		return pvoEnergyConsumption;
	}

	public void setPvoEnergyConsumption(double pvoEnergyConsumption)
	{
		this.pvoEnergyConsumption = pvoEnergyConsumption;
	}

	public long getPvoPeakPower()
	{
		return pvoPeakPower;
	}

	public void setPvoPeakPower(long pvoPeakPower)
	{
		this.pvoPeakPower = pvoPeakPower;
	}

	public String getPvoPeakTime()
	{
		return pvoPeakTime;
	}

	public void setPvoPeakTime(String pvoPeakTime)
	{
		this.pvoPeakTime = pvoPeakTime;
	}

	public String getPvoCondition()
	{
		return pvoCondition;
	}

	public void setPvoCondition(String pvoCondition)
	{
		this.pvoCondition = pvoCondition;
	}

	public long getPvoMinTemp()
	{
		return pvoMinTemp;
	}

	public void setPvoMinTemp(long pvoMinTemp)
	{
		this.pvoMinTemp = pvoMinTemp;
	}

	public long getPvoMaxTemp()
	{
		return pvoMaxTemp;
	}

	public void setPvoMaxTemp(long pvoMaxTemp)
	{
		this.pvoMaxTemp = pvoMaxTemp;
	}

	public double getPvoPeakEnergyImport()
	{
		return pvoPeakEnergyImport;
	}

	public void setPvoPeakEnergyImport(double pvoPeakEnergyImport)
	{
		this.pvoPeakEnergyImport = pvoPeakEnergyImport;
	}

	public double getPvoOffPeakEnergyImport()
	{
		return pvoOffPeakEnergyImport;
	}

	public void setPvoOffPeakEnergyImport(double pvoOffPeakEnergyImport)
	{
		this.pvoOffPeakEnergyImport = pvoOffPeakEnergyImport;
	}
	
	public double getShoulderEnergyImport()
	{
		return shoulderEnergyImport;
	}

	public void setShoulderEnergyImport(double shoulderEnergyImport)
	{
		this.shoulderEnergyImport = shoulderEnergyImport;
	}

	public double getHighShoulderEnergyImport()
	{
		return highShoulderEnergyImport;
	}

	public void setHighShoulderEnergyImport(double highShoulderEnergyImport)
	{
		this.highShoulderEnergyImport = highShoulderEnergyImport;
	}

	public boolean isPvoFinalised()
	{
		return pvoFinalised;
	}

	public void setPvoFinalised(boolean pvoFinalised)
	{
		this.pvoFinalised = pvoFinalised;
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

	public int getSource()
	{
		return source;
	}

	public void setSource(int source)
	{
		this.source = source;
	}

	public boolean isUploaded()
	{
		return uploaded;
	}

	public void setUploaded(boolean uploaded)
	{
		this.uploaded = uploaded;
	}
	
	/**
	 * ORs the source's code into the mask, so adding the same source twice changes nothing.
	 * Example: a mask of 1 plus a source with code 4 becomes 5.
	 */
	public void addSource(DataSource source)
	{
		setSource(getSource() | source.getCode());
	}
	
	/**
	 * Merges a whole mask at once, for instance the getSource value of another OutputEntity.
	 */
	public void addSources(int sources)
	{
		setSource(getSource() | sources);
	}
	
	/**
	 * True when any bit of the source's code is set in the mask. With a mask of 5, a code of 4
	 * gives 5 & 4 = 4, which is true, while a code of 2 gives 0, which is false.
	 */
	@Override
	public boolean isDataSource(DataSource source)
	{
		return (getSource() & source.getCode()) > 0; 
	}
	
	public void setModified(boolean modified)
	{
		this.modified = modified;
	}
	
	public boolean isModified()
	{
		return modified;
	}
	
	/**
	 * super.clone copies every field shallowly, so the two Date fields are cloned here to keep
	 * edits to the copy's dates away from the original; both objects still share the same inverter
	 * reference.
	 */
	@Override
	public Object clone()
	{
		try
		{
			OutputEntity obj = (OutputEntity)super.clone();
			obj.date = date == null ? null : (Date)date.clone();
			obj.pvoUpdatedDate = pvoUpdatedDate == null ? null : (Date) pvoUpdatedDate.clone();
			return obj;
		}
		catch (CloneNotSupportedException e)
		{
			// not possible from the superclass, so there should be no reason for this!
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Mixes only inverter and date, the same fields that equals compares, so equal objects hash
	 * alike. With both null the result is 25 * 5 = 125; otherwise it is (25 + inverter hash) * 5 +
	 * date hash.
	 */
	@Override
	public int hashCode()
	{
		int hash=25;
		hash += ((inverter == null) ? 0 : inverter.hashCode());
		hash *= 5;
		hash += ((date == null) ? 0 : date.hashCode());
		return hash;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		
		// Requires an exact class match rather than instanceof, so a subclass instance never
		// equals an OutputEntity, even with the same inverter and date.
		if (obj != null && getClass() == obj.getClass())
		{
			OutputEntity other = (OutputEntity) obj;
			if ((inverter == null ? other.inverter == null : inverter.equals(other.inverter)) &&
				(date == null ? other.date == null : date.equals(other.date)))
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Orders by inverter, then by date, and at either level a null sorts after any non-null value.
	 */
	@Override
	public int compareTo(OutputEntity output)
	{
		// The default of -1 covers the case where this side has a value and the other side has
		// null, which puts this object first.
		int result = -1;
		if (inverter != null && output.inverter != null)
		{
			int tempResult = inverter.compareTo(output.inverter);
			if (tempResult != 0)
				result = tempResult;
			else
			{
				if (date != null && output.date != null)
					result = date.compareTo(output.date);
				else
				{
					// Reached only when at least one date is null. A null here gives 0 if the
					// other date is also null and 1 otherwise; a null only on the other side keeps
					// -1.
					if (date == null)
						result = output.date == null ? 0 : 1;
				}
			}
		}
		else
		{
			if (inverter == null)
				result = output.inverter == null ? 0 : 1;
		}
		
		return result;
	}
}
