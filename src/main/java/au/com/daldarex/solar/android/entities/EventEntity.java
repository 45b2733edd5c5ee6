/*
 * Persists one inverter event row in the event table through ORMLite annotations. The constructor
 * copies an InverterData.EventEntry's values into the columns, and getEvent rebuilds an EventEntry
 * from the stored fields. Rows are unique on inverter, user group and counter together, while
 * equality, hashing and ordering use only inverter and counter. The public no-argument constructor
 * is what ORMLite uses when it reads rows.
 */
package au.com.daldarex.solar.android.entities;

import au.com.daldarex.solar.ConnectionConfig;
import au.com.daldarex.solar.InverterData;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "event")
public class EventEntity implements Serializable, Comparable<EventEntity> {
    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Stored as the inverter's id in column inverter; foreignAutoRefresh loads the full
     * InverterEntity when an event is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true, columnName = "inverter")
    private InverterEntity inverter;

    /**
     * Stored as epoch milliseconds in a long column and may not be null.
     */
    @DatabaseField(canBeNull = false, columnName = "date_time", dataType = DataType.DATE_LONG)
    private Date dateTime;

    /**
     * Part of the unique combination with inverter and counter, so the same counter can be stored
     * once for each inverter and access level.
     */
    @DatabaseField(columnName = "user_group", uniqueCombo = true)
    private ConnectionConfig.AccessLevel userGroup;

    @DatabaseField(canBeNull = true, columnName = "entry_id")
    private short entryID;

    @DatabaseField(canBeNull = true, columnName = "susyid")
    private short SUSyID;

    @DatabaseField(canBeNull = true, columnName = "serial_no")
    private int serialNo;

    @DatabaseField(canBeNull = true, columnName = "event_code")
    private short eventCode;

    @DatabaseField(canBeNull = true, columnName = "event_flags")
    private short eventFlags;

    @DatabaseField(canBeNull = true, columnName = "group")
    private int group;

    @DatabaseField(canBeNull = true, columnName = "ulong1")
    private int ulong1;

    @DatabaseField(canBeNull = true, columnName = "tag")
    private int tag;

    /**
     * Besides the unique combination, this value identifies the event in equals, hashCode and
     * compareTo.
     */
    @DatabaseField(canBeNull = true, uniqueCombo = true, columnName = "counter")
    private int counter;

    @DatabaseField(canBeNull = true, columnName = "dt_change")
    private int dtChange;

    @DatabaseField(canBeNull = true, columnName = "parameter")
    private int parameter;

    @DatabaseField(canBeNull = true, columnName = "new_val")
    private int newVal;

    @DatabaseField(canBeNull = true, columnName = "old_val")
    private int oldVal;

    public EventEntity() {
    }

    /**
     * Each EventEntry getter feeds the field assigned beside it, as written; the row's time comes
     * from the time argument, not from the event.
     */
    public EventEntity(InverterEntity inverter, Date time,InverterData.EventEntry event,
                       ConnectionConfig.AccessLevel userGroup) {
        this.inverter = inverter;
        this.dateTime = time;
        this.userGroup = userGroup;
        entryID = event.getSourceCode();
        SUSyID = event.getDestCode();
        serialNo = event.getSequence();
        eventCode = event.getPriority();
        eventFlags = event.getFlags();
        group = event.getDescriptionId();
        ulong1 = event.getParameter();
        tag = event.getDetailId();
        counter = event.getEventCode();
        dtChange = event.getExtraValue();
        parameter = event.getLineCode();
        newVal = event.getCounter();
        oldVal = event.getReference();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public InverterEntity getInverter() {
        return inverter;
    }

    public void setInverter(InverterEntity inverter) {
        this.inverter = inverter;
    }

    public ConnectionConfig.AccessLevel getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(ConnectionConfig.AccessLevel userGroup) {
        this.userGroup = userGroup;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public short getEntryID() {
        return entryID;
    }

    public void setEntryID(short entryID) {
        this.entryID = entryID;
    }

    public short getSUSyID() {
        return SUSyID;
    }

    public void setSUSyID(short SUSyID) {
        this.SUSyID = SUSyID;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public short getEventCode() {
        return eventCode;
    }

    public void setEventCode(short eventCode) {
        this.eventCode = eventCode;
    }

    public short getEventFlags() {
        return eventFlags;
    }

    public void setEventFlags(short eventFlags) {
        this.eventFlags = eventFlags;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getUlong1() {
        return ulong1;
    }

    public void setUlong1(int ulong1) {
        this.ulong1 = ulong1;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getDtChange() {
        return dtChange;
    }

    public void setDtChange(int dtChange) {
        this.dtChange = dtChange;
    }

    public int getParameter() {
        return parameter;
    }

    public void setParameter(int parameter) {
        this.parameter = parameter;
    }

    public int getNewVal() {
        return newVal;
    }

    public void setNewVal(int newVal) {
        this.newVal = newVal;
    }

    public int getOldVal() {
        return oldVal;
    }

    public void setOldVal(int oldVal) {
        this.oldVal = oldVal;
    }

    /**
     * Builds a fresh EventEntry from the stored time and fields in the order shown; inverter and
     * user group are not carried into it.
     */
    public InverterData.EventEntry getEvent() {
        return new InverterData.EventEntry(getDateTime(), getEntryID(), getSUSyID(), getSerialNo(),
                getEventCode(), getEventFlags(), getGroup(), getUlong1(), getTag(), getCounter(),
                getDtChange(), getParameter(), getNewVal(), getOldVal());
    }

    /**
     * Mixes only inverter and counter, the same fields equals compares, with 19 as both seed and
     * multiplier.
     */
    @Override
    public int hashCode() {
        int hash = 19;
        hash = 19 * hash + (inverter == null ? 0 : inverter.hashCode());
        return 19 * hash + counter;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same runtime class, so an instance of a subclass never equals a plain
        // EventEntity.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EventEntity i = (EventEntity)obj;
        return (inverter == null ? i.inverter == null : inverter.equals(i.inverter)) && counter == i.counter;
    }

    @Override
    public int compareTo(EventEntity other) {
        int ret = -1;
        if (inverter == null || other.inverter == null) {
            ret = inverter == null ? (other.inverter == null ? 0 : 1) : -1;
        } else {
            ret = inverter.compareTo(other.inverter);
            if (ret == 0) {
                ret = counter < other.counter ? -1 : (counter == other.counter ? 0 : 1);
            }
        }

        return ret;
    }
}
