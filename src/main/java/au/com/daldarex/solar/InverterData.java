/*
 * Holds one device's readings as raw integers. Package-private setters fill them while responses
 * are parsed, and public getters convert each value with UnitConverter when it is read. A bit mask
 * records which kinds of data have arrived. Most per-phase and per-string setters then call
 * updateDerivedValues, which, if the connection allows it, fills zero power values from voltage
 * times current and a zero total from the phase sum. Archive rows and events are kept in
 * date-sorted maps and exposed as read-only views, and nested enums map numeric device codes to
 * status, class and model constants.
 */
package au.com.daldarex.solar;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InverterData implements Serializable {

    /**
     * Shared by the nested enums' fromCode lookups to warn about a code that matches no constant.
     */
    private static final Log log = LogFactory.getLog(InverterData.class);

    /**
     * Transient, so a deserialized copy holds null here; the setters that call updateDerivedValues
     * read it, so they need an instance built by one of the constructors. The first constructor
     * also takes the device id from it.
     */
    private final transient ConnectionConfig connection;

    /**
     * The first constructor keeps the caller's array itself, so the array is shared rather than
     * copied; the second constructor stores its own six-byte copy instead.
     */
    private final byte[] header;
    private final String deviceId;
    private final byte deviceType;
    /**
     * Bit mask of DataFlag bits. It starts at zero and only grows, since addFlag ORs bits in and
     * nothing in this class clears them.
     */
    private int statusFlags;

    private long totalAcPower;
    /**
     * True while totalAcPower holds the phase sum computed in updateDerivedValues rather than a
     * reported value; this lets later phase updates refresh that sum instead of leaving it fixed.
     */
    private boolean totalAcPowerDerived;

    private Date timestamp;

    private long totalEnergy;

    private long operationTime;

    private long gridFeedTime;

    private long batteryChargeTime;

    private long sunTime;

    private long energyDay;

    private long energyMonth;

    private long energyYear;

    private short deviceStatusCode;

    private long serialNumber;

    private float temperature;

    private InverterModel inverterModel;
    private String deviceName;
    private String typeLabel;
    private DeviceClass deviceClass;
    private Date installDate;

    private StatusCode deviceStatus;

    private long derating;

    private StatusCode gridRelayStatus;

    private long gridPower;

    private long gridVoltage;

    private Date lastSeen;

    private long errorCode;

    private long infoCode;

    /**
     * Three slots written by setPhaseValue; an index outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    private long[] phaseValues = new long[3];
    /**
     * The six maps below hold raw readings keyed by string or phase number. A missing key reads as
     * 0 through lookup, and a second put for the same key replaces the first.
     */
    private Map<Integer, Long> dcPowers = new HashMap<Integer, Long>();
    private Map<Integer, Long> dcVoltages = new HashMap<Integer, Long>();
    private Map<Integer, Long> dcCurrents = new HashMap<Integer, Long>();
    private Map<Integer, Long> acPowers = new HashMap<Integer, Long>();
    private Map<Integer, Long> acVoltages = new HashMap<Integer, Long>();
    private Map<Integer, Long> acCurrents = new HashMap<Integer, Long>();

    /**
     * These TreeMaps keep entries ordered by date, so iterating the read-only views walks them
     * oldest first; a second entry for the same date replaces the earlier one.
     */
    private Map<Date, MonthArchiveEntry> dayArchive = new TreeMap<Date, MonthArchiveEntry>();
    private Map<Date, DayArchiveEntry> monthArchive = new TreeMap<Date, DayArchiveEntry>();
    private Map<Date, EventEntry> events = new TreeMap<Date, EventEntry>();

    /**
     * Each constant owns a single distinct bit, so any set of flags can be ORed into statusFlags
     * and tested one at a time without overlap.
     */
    public enum DataFlag {
        EnergyProduction(0x00000001),
        SpotDCPower(0x00000002),
        SpotDCVoltage(0x00000004),
        SpotACPower(0x00000008),
        SpotACVoltage(0x00000010),
        SpotGridFrequency(0x00000020),
        MaxACPower(0x00000040),
        MaxACPower2(0x00000080),
        SpotACTotalPower(0x00000100),
        TypeLabel(0x00000200),
        OperationTime(0x00000400),
        SoftwareVersion(0x00000800),
        DeviceStatus(0x00001000),
        GridRelayStatus(0x00002000),
        BatteryChargeStatus(0x00004000),
        BatteryInfo(0x00008000),
        InverterTemperature(0x00010000),
        DayArchiveData(0x00020000),
        MonthArchiveData(0x00040000),
        EventMonthData(0x00080000),
        /**
         * 0x80000000 is the int sign bit, so this flag makes statusFlags negative; hasFlag still
         * works because it tests for a nonzero result, not a positive one.
         */
        sbftest(0x80000000);

        private final int bit;

        private DataFlag(int bit) {
            this.bit = bit;
        }

        public int getBit() {
            return bit;
        }
    }

    /**
     * Needs a non-null connection, which also supplies the device id.
     */
    InverterData(ConnectionConfig connection, byte[] header, byte deviceType) {
        this.connection = connection;
        this.header = header;
        this.deviceId = connection.getDeviceId();
        this.deviceType = deviceType;
        this.statusFlags = 0;
    }


    /**
     * Copies six bytes starting at offset from the buffer's backing array, ignoring the buffer's
     * position. array() throws for a buffer without an accessible array, and copyOfRange fills
     * with zero bytes any part of the range past the array's end. The device id comes from dId,
     * not from the connection.
     */
    InverterData(ConnectionConfig connection, ByteBuffer buffer, int offset, byte dType, String dId) {
        this.connection = connection;
        this.header = Arrays.copyOfRange(buffer.array(), offset, offset + 6);
        this.deviceId = dId;
        this.deviceType = dType;
        this.statusFlags = 0;
    }

    byte[] getHeader() {
        return header;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    /**
     * OR-ing makes the call idempotent, since adding the same flag twice leaves the mask
     * unchanged; for example EnergyProduction then SpotDCPower gives 0x3.
     */
    void addFlag(DataFlag flag) {
        this.statusFlags |= flag.bit;
    }

    /**
     * Only records the flag; the overload that takes an EventRecord is the one that stores an
     * event.
     */
    void addEvent(DataFlag flag) {
        addFlag(flag);
    }

    /**
     * Because each flag has exactly one bit, this is true exactly when that flag was added
     * earlier.
     */
    public boolean hasFlag(DataFlag flag) {
        return (this.statusFlags & flag.bit) != 0;
    }

    void setDeviceStatusCode(short s) {
        this.deviceStatusCode = s;
    }

    public short getDeviceStatusCode() {
        return this.deviceStatusCode;
    }

    void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    float getTemperature() {
        return temperature;
    }

    void setInverterModel(InverterModel inverterModel) {
        this.inverterModel = inverterModel;
    }

    public InverterModel getInverterModel() {
        return inverterModel;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    void setDeviceClass(DeviceClass deviceClass) {
        this.deviceClass = deviceClass;
    }

    public DeviceClass getDeviceClass() {
        return deviceClass;
    }

    void setInstallDate(Date installDate) {
        this.installDate = installDate;
    }

    void setDeviceStatus(StatusCode status) {
        this.deviceStatus = status;
    }

    public StatusCode getDeviceStatus() {
        return deviceStatus;
    }

    void setDerating(long derating) {
        this.derating = derating;
    }

    public float getDerating() {
        return UnitConverter.toPercentFloat(derating);
    }

    void setGridRelayStatus(StatusCode status) {
        this.gridRelayStatus = status;
    }

    public StatusCode getGridRelayStatus() {
        return gridRelayStatus;
    }

    void setPhaseValue(long value, int index) {
        this.phaseValues[index] = value;
    }

    /**
     * As with the other paired setters and getters, the raw value is stored unchanged and
     * UnitConverter scales it on each read, so a value set and then read is converted only once.
     */
    void setGridPower(long watts) {
        gridPower = watts;
    }

    public double getGridPower() {
        return UnitConverter.toKilowatts(gridPower);
    }

    void setGridVoltage(long volts) {
        gridVoltage = volts;
    }

    public double getGridVoltage() {
        return UnitConverter.toKilowatts(gridVoltage);
    }

    void setLastSeen(Date time) {
        lastSeen = time;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    void setErrorCode(long val) {
        errorCode = val;
    }

    void setInfoCode(long val) {
        infoCode = val;
    }

    /**
     * Unlike the other per-string and per-phase setters, this one does not call
     * updateDerivedValues. A nonzero DC power set here is kept, because derivation only fills
     * entries that are zero.
     */
    void setDcPower(long value, int string) {
        this.dcPowers.put(string, value);
    }

    /**
     * The per-string and per-phase getters read through lookup, so an unknown string or phase
     * yields the conversion of 0 rather than an exception.
     */
    public float getDcPower(int string) {
        return UnitConverter.toKilowattsFloat(lookup(dcPowers, string));
    }

    /**
     * Each call re-runs updateDerivedValues, so zero DC powers are filled from the latest voltage
     * and current. The SpotDCPower and SpotDCVoltage flags must already be added for that
     * recompute to happen.
     */
    void setDcVoltage(long value, int string) {
        this.dcVoltages.put(string, value);
        updateDerivedValues();
    }

    public double getDcVoltage(int string) {
        return UnitConverter.toPercent(lookup(dcVoltages, string));
    }

    void setDcCurrent(long value, int string) {
        this.dcCurrents.put(string, value);
        updateDerivedValues();
    }

    public double getDcCurrent(int string) {
        return UnitConverter.toKilowattsPrecise(lookup(dcCurrents, string));
    }

    /**
     * A stored 0 lets updateDerivedValues replace it at once from voltage and current, and a
     * nonzero phase power also refreshes a total that was derived earlier.
     */
    void setAcPower(long value, int phase) {
        this.acPowers.put(phase, value);
        updateDerivedValues();
    }

    public float getAcPower(int phase) {
        return UnitConverter.toKilowattsFloat(lookup(acPowers, phase));
    }

    void setAcVoltage(long value, int phase) {
        this.acVoltages.put(phase, value);
        updateDerivedValues();
    }

    public double getAcVoltage(int phase) {
        return UnitConverter.toPercent(lookup(acVoltages, phase));
    }

    void setAcCurrent(long value, int phase) {
        this.acCurrents.put(phase, value);
        updateDerivedValues();
    }

    public double getAcCurrent(int phase) {
        return UnitConverter.toKilowattsPrecise(lookup(acCurrents, phase));
    }

    /**
     * Clears the derived mark, so later recomputes keep a nonzero reported total; a reported total
     * of zero is still replaced by the phase sum.
     */
    void setTotalAcPower(long totalAcPower) {
        this.totalAcPower = totalAcPower;
        this.totalAcPowerDerived = false;
    }

    public float getTotalAcPower() {
        return UnitConverter.toKilowattsFloat(totalAcPower);
    }

    void setTotalEnergy(long totalEnergy) {
        this.totalEnergy = totalEnergy;
    }

    public double getTotalEnergy() {
        return UnitConverter.toPercentPrecise(totalEnergy);
    }

    void setOperationTime(long operationTime) {
        this.operationTime = operationTime;
    }

    public long getOperationTime() {
        return operationTime;
    }

    void setGridFeedTime(long gridFeedTime) {
        this.gridFeedTime = gridFeedTime;
    }

    void setBatteryChargeTime(long batteryChargeTime) {
        this.batteryChargeTime = batteryChargeTime;
    }

    void setSunTime(long sunTime) {
        this.sunTime = sunTime;
    }

    public long getEnergyDay() {
        return energyDay;
    }

    void setEnergyDay(long daily) {
        energyDay = daily;
    }

    public double getEnergyMonth() {
        return UnitConverter.toPercent(energyMonth);
    }

    void setEnergyMonth(long monthly) {
        energyMonth = monthly;
    }

    public double getEnergyYear() {
        return UnitConverter.toKilowattsPrecise(energyYear);
    }

    void setEnergyYear(long yearly) {
        energyYear = yearly;
    }

    void setTimestamp(java.util.Date date) {
        this.timestamp = date;
    }

    /**
     * Builds the entry from energy and score and stores it under date, replacing any earlier entry
     * for that date.
     */
    void putDayArchive(Date date, long energy, long score) {
        dayArchive.put(date, new MonthArchiveEntry(energy, score));
    }

    /**
     * The view is read-only but live, so entries put later show up through a map that was fetched
     * earlier.
     */
    public Map<Date, MonthArchiveEntry> getDayArchive() {
        return Collections.unmodifiableMap(dayArchive);
    }

    /**
     * Stores a DayArchiveEntry in monthArchive under date, replacing any earlier entry for the
     * same date.
     */
    void putMonthArchive(Date date, long energy, long op) {
        monthArchive.put(date, new DayArchiveEntry(energy, op));
    }

    public Map<Date, DayArchiveEntry> getMonthArchive() {
        return Collections.unmodifiableMap(monthArchive);
    }

    /**
     * Events are keyed by their timestamp, so of two records with the same timestamp only the
     * later one is kept.
     */
    void addEvent(InverterSession.EventRecord record) {
        EventEntry entry = new EventEntry(record);
        events.put(entry.getTimestamp(), entry);
    }

    public Map<Date, EventEntry> getEvents() {
        return Collections.unmodifiableMap(events);

    }

    /**
     * Returns 0 for an absent key, so derivation and the getters treat a reading that never
     * arrived as zero instead of unboxing null.
     */
    private long lookup(Map<Integer, Long> map, int number) {
        return !map.containsKey(number) ? 0 : map.get(number);
    }

    // When enabled, fills in missing power values from the voltage and current readings
    private void updateDerivedValues() {
        // Does nothing unless the connection enables it, and each block below also needs both of
        // its DataFlags to have been added first.
        if (connection.calculateMissingValues()) {
            if (hasFlag(DataFlag.SpotDCPower) && hasFlag(DataFlag.SpotDCVoltage)) {
                // Only DC strings 0 and 1 are derived. A zero power becomes round(voltage ×
                // current / 100000); for example, voltage 23000 and current 500 give 11500000 /
                // 100000 = 115. If either reading is still missing the result is 0, so the entry
                // is tried again on the next call.
                for (int i = 0; i <= 1; ++i)
                    if (lookup(dcPowers, i) == 0) dcPowers.put(i, Math.round(lookup(dcVoltages, i) * lookup(dcCurrents, i) / 100000d));
            }
            if (hasFlag(DataFlag.SpotACPower) && hasFlag(DataFlag.SpotACVoltage)) {
                // Uses the same rule for AC phases 0 to 2; for example, current 1000 and voltage
                // 23000 give 230. A nonzero phase power, whether reported or already derived, is
                // never overwritten here, so a derived phase stays fixed once it first becomes
                // nonzero.
                for (int i = 0; i <= 2; ++i)
                    if (lookup(acPowers, i) == 0) acPowers.put(i, Math.round(lookup(acCurrents, i) * lookup(acVoltages, i) / 100000d));
            }
            // Needs SpotACPower and SpotACTotalPower. The sum runs after the phase derivation
            // above, so phases filled in this same call are included in it.
            if (hasFlag(DataFlag.SpotACPower) && hasFlag(DataFlag.SpotACTotalPower)) {
                // The total is filled while it is still zero or was filled here, as the sum of the
                // three phase powers. A phase that never arrived counts as 0, so 230 + 230 + 0 gives 460.
                if (totalAcPower == 0 || totalAcPowerDerived) {
                    totalAcPower = lookup(acPowers, 0) + lookup(acPowers, 1) + lookup(acPowers, 2);
                    totalAcPowerDerived = true;
                }
            }
        }
    }

    /**
     * A non-static inner class, so each entry keeps a reference to its enclosing InverterData, and
     * serializing an entry also serializes that object. putMonthArchive stores these entries in
     * monthArchive; both values are kept raw and converted on read.
     */
    public class DayArchiveEntry implements Serializable {
        private final long energy;

        private final long power;

        private DayArchiveEntry(long energy, long power) {
            this.energy = energy;
            this.power = power;
        }

        public double getEnergy() {
            return UnitConverter.toKilowatts(energy);
        }

        public double getPower() {
            return UnitConverter.toKilowatts(power);
        }
    }

    /**
     * putDayArchive stores these entries in dayArchive. Energy is kept raw and converted on read,
     * while the count is returned as stored.
     */
    public class MonthArchiveEntry implements Serializable {
        private final long energy;

        private final long count;

        private MonthArchiveEntry(long energy, long count) {
            this.energy = energy;
            this.count = count;
        }

        public double getEnergy() {
            return UnitConverter.toKilowatts(energy);
        }

        public long getValue() {
            return count;
        }
    }

    /**
     * Static and immutable. An entry is built either from an InverterSession.EventRecord through
     * the private constructor or field by field through the public one, and both constructors
     * assign the same fields in the same order.
     */
    public static class EventEntry implements Serializable {
        private final Date timestamp;
        private final short sourceCode;
        private final short destCode;
        private final int sequence;
        private final short priority;
        private final short flags;
        private final int descriptionId;
        private final int parameter;
        private final int detailId;
        private final int eventCode;
        private final int extraValue;
        private final int lineCode;
        private final int counter;
        private final int reference;

        /**
         * Copies each record field into the entry field at the same position as the public
         * constructor, so both paths give equal entries for equal input.
         */
        private EventEntry(InverterSession.EventRecord record) {
            timestamp = record.timestamp;
            sourceCode = record.type;
            destCode = record.status;
            sequence = record.value;
            priority = record.minValue;
            flags = record.maxValue;
            descriptionId = record.avgValue;
            parameter = record.peakValue;
            detailId = record.sumValue;
            eventCode = record.countValue;
            extraValue = record.runtimeValue;
            lineCode = record.energyValue;
            counter = record.lowValue;
            reference = record.highValue;
        }

        /**
         * Each argument lands in the same field that the private constructor fills from the record
         * field of the matching name.
         */
        public EventEntry(Date timestamp, short type, short status, int value, short minValue, short maxValue,
                          int avgValue, int peakValue, int sumValue, int countValue, int runTimeValue, int energyValue,
                          int lowValue, int highValue) {
            this.timestamp = timestamp;
            this.sourceCode = type;
            this.destCode = status;
            this.sequence = value;
            this.priority = minValue;
            this.flags = maxValue;
            this.descriptionId = avgValue;
            this.parameter = peakValue;
            this.detailId = sumValue;
            this.eventCode = countValue;
            this.extraValue = runTimeValue;
            this.lineCode = energyValue;
            this.counter = lowValue;
            this.reference = highValue;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public int getEventCode() {
            return eventCode;
        }

        public short getSourceCode() {
            return sourceCode;
        }

        public short getDestCode() {
            return destCode;
        }

        public int getSequence() {
            return sequence;
        }

        public short getPriority() {
            return priority;
        }

        public short getFlags() {
            return flags;
        }

        public int getDescriptionId() {
            return descriptionId;
        }

        public int getParameter() {
            return parameter;
        }

        public int getDetailId() {
            return detailId;
        }

        public int getExtraValue() {
            return extraValue;
        }

        public int getLineCode() {
            return lineCode;
        }

        public int getCounter() {
            return counter;
        }

        public int getReference() {
            return reference;
        }

        /**
         * Looks up the text in Localization by descriptionId for the requested language.
         */
        public String getDescription(String lang) {
            return Localization.translateId(descriptionId, lang);
        }

        public String getDetail(String lang) {
            String detail = Localization.translateId(detailId, lang);
            // The "|ln04|" placeholder is replaced by the localized register name taken from the line code
            if (detail.contains("|ln04|")) {
                // Keeping only bits 8 to 23 of the line code drops its lowest and highest bytes;
                // for example, 0x12345678 becomes 0x00345600, and that code is the one looked up
                // as a register.
                InverterSession.Register reg = InverterSession.Register.fromCode(lineCode & 0x00ffff00);
                detail = detail.replace("|ln04|", reg.localize(lang));
            }
            return detail;
        }

        /**
         * Takes the two lowest bits of flags, so the code passed in is 0 to 3, which selects
         * Incoming, Outgoing, Event or Acknowledge.
         */
        public EventType getType() {
            return EventType.fromCode(flags & 0x0003);
        }

        /**
         * The shift binds before the mask, giving bits 14 and 15. flags is a short and is
         * sign-extended, but the mask removes the extra bits: 0x4000 yields 1 (Warning), and
         * 0x8000, stored as -32768, shifts to -2 and masks to 2 (Error).
         */
        public EventLevel getLevel() {
            return EventLevel.fromCode(flags >> 14 & 0x0003);
        }

        /**
         * Joins the fields with commas in declaration order. The English description follows
         * descriptionId, the English detail follows detailId, and the line ends with type and
         * level.
         */
        @Override
        public String toString() {
            return timestamp + "," +
                    sourceCode + "," +
                    destCode + "," +
                    sequence + "," +
                    priority + "," +
                    flags + "," +
                    descriptionId + "," +
                    getDescription("en") + "," +
                    parameter + "," +
                    detailId + "," +
                    getDetail("en") + "," +
                    eventCode + "," +
                    extraValue + "," +
                    lineCode + "," +
                    counter + "," +
                    reference + "," +
                    getType() + "," +
                    getLevel();
        }

        /**
         * Codes are ints compared against a long argument after widening; Unknown's 0xffffffff is
         * the int -1.
         */
        public enum EventType {
            Incoming(0x00),
            Outgoing(0x01),
            Event(0x02),
            Acknowledge(0x03),
            Reminder(0x04),
            Invalid(0x07),
            Unknown(0xffffffff);

            private final int code;

            private EventType(int code) {
                this.code = code;
            }

            /**
             * Scans the constants in order and falls back to Unknown when no code matches, so the
             * result is never null.
             */
            private static EventType fromCode(long code) {
                for (EventType t : values()) {
                    if (t.code == code) return t;
                }
                return Unknown;
            }
        }

        public enum EventLevel {
            Information(0x00),
            Warning(0x01),
            Error(0x02),
            Unknown(0xffffffff);

            private final int code;

            private EventLevel(int code) {
                this.code = code;
            }

            /**
             * Works the same way as EventType.fromCode, with Unknown as the fallback.
             */
            private static EventLevel fromCode(long code) {
                for (EventLevel l : values()) {
                    if (l.code == code) return l;
                }
                return Unknown;
            }
        }
    }

    /**
     * An enumeration of status codes reported by the inverter.
     */
    public enum StatusCode {
        /**
         * Each constant pairs a numeric status code with a display label, and lookups compare the
         * long code exactly.
         */
        FAULT(0x00000023, "Fault"),
        CLOSED(0x00000033, "Closed"),
        MPP(0x00000127, "MPP"),
        NO_DERATING(0x0000012e, "No derating"),
        OFF(0x0000012f, "Off"),
        OK(0x00000133, "OK"),
        ON(0x00000134, "On"),
        OPEN(0x00000137, "Open"),
        CONTACT_MFTCR(0x00000150, "Contact manufacturer"),
        CONTACT_ELTRCN(0x00000151, "Contact electrically qualified person"),
        INVALID(0x00000152, "Invalid"),
        STOP(0x0000017d, "Stop"),
        CONSTANT_VOLT(0x000001bb, "Constant voltage"),
        WARNING(0x000001c7, "Warning"),
        TEMP_DERATING(0x0000022d, "Temperature derating"),
        NOT_ACTIVE(0x00000374, "Not active"),
        NONE(0x00000377, "None"),
        YES(0x00000469, "Yes"),
        NO(0x0000046a, "No"),
        /**
         * 0xffffffff is an int literal equal to -1 and is widened to the long -1 here, so
         * fromCode(-1) matches UNKNOWN while 4294967295 does not.
         */
        UNKNOWN(0xffffffff, "?");

        private long code;
        private String label;

        StatusCode(long code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * An unknown code logs a warning and returns UNKNOWN, so this lookup never returns null.
         */
        static StatusCode fromCode(long code) {
            for (StatusCode status : StatusCode.values()) {
                if (status.code == code) {
                    return status;
                }
            }
            log.warn(String.format("Unknown Status: 0x%08d", code));
            return UNKNOWN;
        }
    }

    /**
     * An enumeration of device classes.
     */
    public enum DeviceClass {
        /**
         * Each class code is paired with a localization key, and translate passes that key, not
         * the constant name, to Localization.
         */
        AllDevices(0x00001f40, "DevClss0"),
        SolarInverter(0x00001f41, "DevClss1"),
        WindTurbineInverter(0x00001f42, "DevClss2"),
        BatteryInverter(0x00001f47, "DevClss7"),
        Consumer(0x00001f61, "DevClss33"),
        SensorSystem(0x00001f80, "DevClss64"),
        ElectricityMeter(0x00001f81, "DevClss65"),
        CommunicationProduct(0x00001fc0, "DevClss128");

        private long code;
        private String name;

        DeviceClass(long code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * getLocalizedName below makes the same call, so the two methods always agree.
         */
        public String translate(String lang) {
            return Localization.translate(name, lang);
        }

        public String getLocalizedName(String lang) {
            return translate(lang);
        }

        /**
         * Unlike StatusCode.fromCode, an unmatched code returns null after the warning, so callers
         * must check the result before using it.
         */
        static DeviceClass fromCode(long code) {
            for (DeviceClass type : DeviceClass.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            log.warn(String.format("Unknown Device Class: 0x%08d", code));
            return null;
        }
    }

    /**
     * An enumeration of known inverter models.
     */
    public enum InverterModel {
        /**
         * Each model pairs its numeric code with a display name that translate passes to
         * Localization. The codes are not listed in numeric order, which the linear fromCode scan
         * does not need.
         */
        SB_700(0x00002337, "SB 700"),
        SB_700U(0x00002338, "SB 700U"),
        SB_1100(0x00002339, "SB 1100"),
        SB_1100U(0x0000233a, "SB 1100U"),
        SB_1100LV(0x0000233b, "SB 1100LV"),
        SB_1700(0x0000233c, "SB 1700"),
        SB_1900TLJ(0x0000233d, "SB 1900TLJ"),
        SB_2100TL(0x0000233e, "SB 2100TL"),
        SB_2500(0x0000233f, "SB 2500"),
        SB_2800(0x00002340, "SB 2800"),
        SB_2800i(0x00002341, "SB 2800i"),
        SB_3000(0x00002342, "SB 3000"),
        SB_3000US(0x00002343, "SB 3000US"),
        SB_3300(0x00002344, "SB 3300"),
        SB_3300U(0x00002345, "SB 3300U"),
        SB_3300TL(0x00002346, "SB 3300TL"),
        SB_3300TL_HC(0x00002347, "SB 3300TL HC"),
        SB_3800(0x00002348, "SB 3800"),
        SB_3800U(0x00002349, "SB 3800U"),
        SB_4000US(0x0000234a, "SB 4000US"),
        SB_4200TL(0x0000234b, "SB 4200TL"),
        SB_4200TL_HC(0x0000234c, "SB 4200TL HC"),
        SB_5000TL(0x0000234d, "SB 5000TL"),
        SB_5000TLW(0x0000234e, "SB 5000TLW"),
        SB_5000TL_HC(0x0000234f, "SB 5000TL HC"),
        SB_5000US(0x00002354, "SB 5000US"),
        SB_6000US(0x00002357, "SB 6000US"),
        SB_7000US(0x0000235d, "SB 7000US"),
        SB_3000_K(0x00002363, "SB 3000 K"),
        SB_1200(0x0000236a, "SB 1200"),
        SB_2000HF_30(0x0000236f, "SB 2000HF-30"),
        SB_2500HF_30(0x00002370, "SB 2500HF-30"),
        SB_3000HF_30(0x00002371, "SB 3000HF-30"),
        SB_3000TL_20(0x0000022e, "SB 3000TL-20"),
        SB_4000TL_20(0x00000166, "SB 4000TL-20"),
        SB_5000TL_20(0x00000167, "SB 5000TL-20"),
        SB_3000TL_21(0x00002372, "SB 3000TL-21"),
        SB_4000TL_21(0x00002373, "SB 4000TL-21"),
        SB_5000TL_21(0x00002374, "SB 5000TL-21"),
        SB_6000TL_21(0x00002439, "SB 6000TL-21"),
        SB_6000TL_US_22(0x0000243a, "SB 6000TL-US-22"),
        SB_7000TL_US_22(0x0000243b, "SB 7000TL-US-22"),
        SB_7600TL_US_22(0x0000243c, "SB 7600TL-US-22"),
        SB_8000TL_US_22(0x0000243d, "SB 8000TL-US-22"),
        SI_3_0M(0x0000243e, "SI 3.0M"),
        SI_4_4M(0x0000243f, "SI 4.4M"),
        STP_10000TL_20(0x00002441, "STP 10000TL-20"),
        STP_11000TL_20(0x00002442, "STP 11000TL-20"),
        STP_12000TL_20(0x00002443, "STP 12000TL-20"),
        STP_20000TL_30(0x00002444, "STP 20000TL-30"),
        STP_25000TL_30(0x00002445, "STP 25000TL-30"),
        SCS_500(0x00002446, "SCS-500"),
        SCS_630(0x00002447, "SCS-630"),
        SCS_720(0x00002448, "SCS-720"),
        SCS_760(0x00002449, "SCS-760"),
        SCS_800(0x0000244a, "SCS-800"),
        SCS_850(0x0000244b, "SCS-850"),
        SCS_900(0x0000244c, "SCS-900"),
        SB_7700TL_US_22(0x0000244d, "SB 7700TL-US-22"),
        SB20_0_3SP_40(0x0000244e, "SB20.0-3SP-40"),
        SB30_0_3SP_40(0x0000244f, "SB30.0-3SP-40"),
        SB_2000HFUS_30(0x00002375, "SB 2000HFUS-30"),
        SB_2500HFUS_30(0x00002376, "SB 2500HFUS-30"),
        SB_3000HFUS_30(0x00002377, "SB 3000HFUS-30"),
        SB_8000TLUS(0x00002378, "SB 8000TLUS"),
        SB_9000TLUS(0x00002379, "SB 9000TLUS"),
        SB_10000TLUS(0x0000237a, "SB 10000TLUS"),
        SB_8000US(0x0000237b, "SB 8000US"),
        SB_3800US_10(0x0000237e, "SB 3800US-10"),
        SB_3000TL_JP_21(0x00002390, "SB 3000TL-JP-21"),
        SB_3500TL_JP_21(0x00002391, "SB 3500TL-JP-21"),
        SB_4000TL_JP_21(0x00002392, "SB 4000TL-JP-21"),
        SB_4500TL_JP_21(0x00002393, "SB 4500TL-JP-21"),
        SB_1600TL_10(0x00002395, "SB 1600TL-10"),
        SB_3800_11(0x000023a9, "SB 3800-11"),
        SB_3300_11(0x000023aa, "SB 3300-11"),
        SB_2000HFUS_32(0x000023ad, "SB 2000HFUS-32"),
        SB_2500HFUS_32(0x000023ae, "SB 2500HFUS-32"),
        SB_3000HFUS_32(0x000023af, "SB 3000HFUS-32"),
        SB_3000US_12(0x000023b5, "SB 3000US-12"),
        SB_3800_US_12(0x000023b6, "SB 3800-US-12"),
        SB_4000US_12(0x000023b7, "SB 4000US-12"),
        SB_5000US_12(0x000023b8, "SB 5000US-12"),
        SB_6000US_12(0x000023b9, "SB 6000US-12"),
        SB_7000US_12(0x000023ba, "SB 7000US-12"),
        SB_8000US_12(0x000023bb, "SB 8000US-12"),
        SB_8000TLUS_12(0x000023bc, "SB 8000TLUS-12"),
        SB_9000TLUS_12(0x000023bd, "SB 9000TLUS-12"),
        SB_10000TLUS_12(0x000023be, "SB 10000TLUS-12"),
        SB_11000TLUS_12(0x000023bf, "SB 11000TLUS-12"),
        SB_7000TLUS_12(0x000023c0, "SB 7000TLUS-12"),
        SB_6000TLUS_12(0x000023c1, "SB 6000TLUS-12"),
        SB_1300TL_10(0x000023c2, "SB 1300TL-10"),
        SB_3600TL_20(0x000023c8, "SB 3600TL-20"),
        SB_3000TL_JP_22(0x000023c9, "SB 3000TL-JP-22"),
        SB_3500TL_JP_22(0x000023ca, "SB 3500TL-JP-22"),
        SB_4000TL_JP_22(0x000023cb, "SB 4000TL-JP-22"),
        SB_4500TL_JP_22(0x000023cc, "SB 4500TL-JP-22"),
        SB_3600TL_21(0x000023cd, "SB 3600TL-21"),
        SB_240_10(0x000023d9, "SB 240-10"),
        SB_240_US_10(0x000023da, "SB 240-US-10"),
        SB_2000TLST_21(0x000023df, "SB 2000TLST-21"),
        SB_2500TLST_21(0x000023e0, "SB 2500TLST-21"),
        SB_3000TLST_21(0x000023e1, "SB 3000TLST-21"),
        SB_3000TL_US_22(0x000023ee, "SB 3000TL-US-22"),
        SB_3800TL_US_22(0x000023ef, "SB 3800TL-US-22"),
        SB_4000TL_US_22(0x000023f0, "SB 4000TL-US-22"),
        SB_5000TL_US_22(0x000023f1, "SB 5000TL-US-22"),
        SMC_4600A(0x00002351, "SMC 4600A"),
        SMC_5000(0x00002352, "SMC 5000"),
        SMC_5000A(0x00002353, "SMC 5000A"),
        SMC_6000(0x00002355, "SMC 6000"),
        SMC_6000A(0x00002356, "SMC 6000A"),
        SMC_6000UL(0x00002358, "SMC 6000UL"),
        SMC_6000TL(0x00002359, "SMC 6000TL"),
        SMC_6500A(0x0000235a, "SMC 6500A"),
        SMC_7000A(0x0000235b, "SMC 7000A"),
        SMC_7000HV(0x0000235c, "SMC 7000HV"),
        SMC_7000TL(0x0000235e, "SMC 7000TL"),
        SMC_8000TL(0x0000235f, "SMC 8000TL"),
        SMC_9000TL(0x00002360, "SMC 9000TL"),
        SMC_10000TL(0x00002361, "SMC 10000TL"),
        SMC_11000TL(0x00002362, "SMC 11000TL"),
        SMC_11000TLRP(0x00002366, "SMC 11000TLRP"),
        SMC_10000TLRP(0x00002367, "SMC 10000TLRP"),
        SMC_9000TLRP(0x00002368, "SMC 9000TLRP"),
        SMC_7000HVRP(0x00002369, "SMC 7000HVRP"),
        SMC_6000A_11(0x000023a6, "SMC 6000A-11"),
        SMC_5000A_11(0x000023a7, "SMC 5000A-11"),
        SMC_4600A_11(0x000023a8, "SMC 4600A-11"),
        STP_10000TL_10(0x0000236b, "STP 10000TL-10"),
        STP_12000TL_10(0x0000236c, "STP 12000TL-10"),
        STP_15000TL_10(0x0000236d, "STP 15000TL-10"),
        STP_17000TL_10(0x0000236e, "STP 17000TL-10"),
        STP_5000TL_20(0x0000238a, "STP 5000TL-20"),
        STP_6000TL_20(0x0000238b, "STP 6000TL-20"),
        STP_7000TL_20(0x0000238c, "STP 7000TL-20"),
        STP_8000TL_10(0x0000238d, "STP 8000TL-10"),
        STP_9000TL_20(0x0000238e, "STP 9000TL-20"),
        STP_8000TL_20(0x0000238f, "STP 8000TL-20"),
        STP_20000TL_10(0x000023ab, "STP 20000TL-10"),
        STP_20000TLHE_10(0x000023b3, "STP 20000TLHE-10"),
        STP_15000TLHE_10(0x000023b4, "STP 15000TLHE-10"),
        STP_20000TLEE_10(0x000023dd, "STP 20000TLEE-10"),
        STP_15000TLEE_10(0x000023de, "STP 15000TLEE-10"),
        STP_12kTL_US_10(0x000023ea, "STP 12kTL-US-10"),
        STP_15kTL_US_10(0x000023eb, "STP 15kTL-US-10"),
        STP_20kTL_US_10(0x000023ec, "STP 20kTL-US-10"),
        STP_24kTL_US_10(0x000023ed, "STP 24kTL-US-10"),
        WB_3600TL_20(0x0000237c, "WB 3600TL-20"),
        WB_5000TL_20(0x0000237d, "WB 5000TL-20"),
        WB_2000HF_30(0x00002398, "WB 2000HF-30"),
        WB_2500HF_30(0x00002399, "WB 2500HF-30"),
        WB_3000HF_30(0x0000239a, "WB 3000HF-30"),
        WB_2000HFUS_30(0x0000239b, "WB 2000HFUS-30"),
        WB_2500HFUS_30(0x0000239c, "WB 2500HFUS-30"),
        WB_3000HFUS_30(0x0000239d, "WB 3000HFUS-30"),
        WB_2000HFUS_32(0x000023b0, "WB 2000HFUS-32"),
        WB_2500HFUS_32(0x000023b1, "WB 2500HFUS-32"),
        WB_3000HFUS_32(0x000023b2, "WB 3000HFUS-32"),
        WB_3000TL_21(0x000023d3, "WB 3000TL-21"),
        WB_3600TL_21(0x000023d4, "WB 3600TL-21"),
        WB_4000TL_21(0x000023d5, "WB 4000TL-21"),
        WB_5000TL_21(0x000023d6, "WB 5000TL-21"),
        WB_2000TLST_21(0x000023e2, "WB 2000TLST-21"),
        WB_2500TLST_21(0x000023e3, "WB 2500TLST-21"),
        WB_3000TLST_21(0x000023e4, "WB 3000TLST-21"),
        WB_3000TL_US_22(0x000023f2, "WB 3000TL-US-22"),
        WB_3800TL_US_22(0x000023f3, "WB 3800TL-US-22"),
        WB_4000TL_US_22(0x000023f4, "WB 4000TL-US-22"),
        WB_5000TL_US_22(0x000023f5, "WB 5000TL-US-22"),
        WTP_5000TL_20(0x000023e5, "WTP 5000TL-20"),
        WTP_6000TL_20(0x000023e6, "WTP 6000TL-20"),
        WTP_7000TL_20(0x000023e7, "WTP 7000TL-20"),
        WTP_8000TL_20(0x000023e8, "WTP 8000TL-20"),
        WTP_9000TL_20(0x000023e9, "WTP 9000TL-20"),
        SI_6_0H(0x00002407, "SI 6.0H"),
        SI_8_0H(0x00002408, "SI 8.0H");

        private int code;
        private String name;

        InverterModel(int code, String name) {
            this.code = code;
            this.name = name;
        }

        public String translate(String lang) {
            return Localization.translate(name, lang);
        }

        public String getLocalizedName(String lang) {
            return translate(lang);
        }

        /**
         * Searches all constants in order. An unmatched code logs a warning and returns null, so
         * callers must handle null.
         */
        static InverterModel fromCode(int code) {
            for (InverterModel model : InverterModel.values()) {
                if (model.code == code) {
                    return model;
                }
            }
            log.warn(String.format("Unknown Inverter Type: 0x%08d", code));
            return null;
        }
    }
}
