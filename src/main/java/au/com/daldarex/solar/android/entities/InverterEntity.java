/*
 * Holds one inverter's saved settings as a row of the ORMLite table "inverter": how to reach it,
 * its passwords, PVOutput system key and id, device identity, earliest known dates, upload and
 * location options, and per-version value mappings. Child outputs, statuses and events hang off it
 * as foreign collections. Most members only read or write one field. A few derive values:
 * getSystemName picks a display name, getConnectionDescription joins the address with the system
 * id when isPVOutputConfigured holds, and getVMapping chooses a stored mapping with a fallback.
 * Equality, hashing and ordering depend only on the generated id.
 */
package au.com.daldarex.solar.android.entities;

import au.com.daldarex.solar.InverterData;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "inverter")
public class InverterEntity implements Serializable, Comparable<InverterEntity> {
    /**
     * The database assigns this on create. Until then it is 0, so every unsaved instance is equal
     * to every other one under equals, hashCode and compareTo.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * This is a primitive int, so it holds 0 until setOrder is called, even though the column
     * allows null.
     */
    @DatabaseField(canBeNull = true, columnName = "order")
    private int order;
    @DatabaseField(canBeNull = true, columnName = "address", unique = true)
    private String address;
    /**
     * getAddress, setAddress and the two-argument constructor all use this field, not the unique
     * "address" column above.
     */
    @DatabaseField(canBeNull = true, columnName = "bt_address")
    private String bt_address;
    /**
     * The row is stored as root_inverter_id. With foreignAutoRefresh, ORMLite loads the referenced
     * inverter's fields whenever this row is read.
     */
    @DatabaseField(canBeNull = true, columnName = "root_inverter_id", foreign = true, foreignAutoRefresh = true)
    private InverterEntity rootInverter;
    @DatabaseField(canBeNull = true, columnName = "password")
    private String password;
    @DatabaseField(canBeNull = true, columnName = "installer_password")
    private String installerPassword;
    /**
     * Defaults to true. In that case isPVOutputConfigured needs no pvoSysKey, only a non-blank
     * pvoSysId.
     */
    @DatabaseField(canBeNull = true, columnName = "use_master_key")
    private boolean useMasterKey = true;
    @DatabaseField(canBeNull = true, columnName = "pvo_system_key")
    private String pvoSysKey;
    /**
     * The unique constraint means two saved inverters cannot share the same PVOutput system id.
     */
    @DatabaseField(canBeNull = true, columnName = "pvo_system_id", unique = true)
    private String pvoSysId;

    @DatabaseField(canBeNull = true, columnName = "donation_mode")
    private boolean donationMode = false;
    @DatabaseField(canBeNull = true, columnName = "donation_mode_timestamp")
    private String donationModeTimestamp;
    /**
     * Starts at Long.MAX_VALUE, and jitter at Integer.MAX_VALUE, rather than 0. Nothing here
     * changes them except their setters.
     */
    @DatabaseField(canBeNull = true, columnName = "time_difference")
    private long timeDifference = Long.MAX_VALUE;
    @DatabaseField(canBeNull = true, columnName = "jitter")
    private int jitter = Integer.MAX_VALUE;

    /**
     * getSystemName searches name, then inverterName, then pvoName for the first non-blank value.
     */
    @DatabaseField(canBeNull = true, columnName = "name")
    private String name = null;
    @DatabaseField(canBeNull = true, columnName = "inverter_name")
    private String inverterName = null;
    @DatabaseField(canBeNull = true, columnName = "pvo_name")
    private String pvoName = null;
    @DatabaseField(canBeNull = true, columnName = "pvo_type")
    private String pvoType = null;
    @DatabaseField(canBeNull = true, columnName = "description")
    private String description = null;

    /**
     * ORMLite stores enum fields by constant name by default. Renaming a DeviceClass or
     * InverterModel constant would leave existing rows unreadable as that value.
     */
    @DatabaseField(canBeNull = true, columnName = "device_class")
    private InverterData.DeviceClass deviceClass = null;
    @DatabaseField(canBeNull = true, columnName = "device_type")
    private InverterData.InverterModel deviceType = null;
    @DatabaseField(canBeNull = true, columnName = "firmware_ver")
    private String firmwareVer = null;
    /**
     * serialNum and netId are primitives, so they read 0 when never set.
     */
    @DatabaseField(canBeNull = true, columnName = "serial_num")
    private long serialNum;
    @DatabaseField(canBeNull = true, columnName = "net_id")
    private byte netId;

    /**
     * DATE_LONG stores each date as a millisecond count in a numeric column instead of a formatted
     * string.
     */
    @DatabaseField(canBeNull = true, columnName = "pvo_earliest_date", dataType = DataType.DATE_LONG)
    private Date pvoEarliestDate;
    @DatabaseField(canBeNull = true, columnName = "earliest_day_date", dataType = DataType.DATE_LONG)
    private Date earliestDayDate;
    @DatabaseField(canBeNull = true, columnName = "earliest_month_date", dataType = DataType.DATE_LONG)
    private Date earliestMonthDate;
    @DatabaseField(canBeNull = true, columnName = "earliest_event_date", dataType = DataType.DATE_LONG)
    private Date earliestEventDate;
    @DatabaseField(canBeNull = true, columnName = "auto_upload")
    private boolean autoUpload = false;
    /**
     * Defaults to 5. The unit is not defined in this class.
     */
    @DatabaseField(canBeNull = true, columnName = "status_interval")
    private int statusInterval = 5;
    @DatabaseField(canBeNull = true, columnName = "multi_support")
    private boolean multipleInverterSupport = false;

    @DatabaseField(canBeNull = true, columnName = "auto_location")
    private boolean autoLocation = true;
    /**
     * Latitude and longitude start at 0.0, which cannot be told apart from a real coordinate of 0
     * without another flag such as autoLocation.
     */
    @DatabaseField(canBeNull = true, columnName = "latitude")
    private double latitude;
    @DatabaseField(canBeNull = true, columnName = "longitude")
    private double longitude;
    @DatabaseField(canBeNull = true, columnName = "location_provider")
    private String locationProvider;
    @DatabaseField(canBeNull = true, columnName = "location_accuracy")
    private float locationAccuracy;

    // Extended Values
    @DatabaseField(canBeNull = true, columnName = "v5_inverter_temp")
    private boolean v5InverterTemp = false;
    /**
     * When false, getVMapping ignores every stored mapping except v6Mapping.
     */
    @DatabaseField(canBeNull = true, columnName = "donation_fields")
    private boolean donationFields = false;
    @DatabaseField(canBeNull = true, columnName = "upload_v1")
    private boolean uploadV1 = true;

    /**
     * The strings v6Mapping through v12Mapping are read only through getVMapping. A null or blank
     * value there means the caller's own mapping is kept.
     */
    @DatabaseField(canBeNull = true, columnName = "v6_mapping")
    private String v6Mapping = null;
    @DatabaseField(canBeNull = true, columnName = "v7_mapping")
    private String v7Mapping = null;
    @DatabaseField(canBeNull = true, columnName = "v8_mapping")
    private String v8Mapping = null;
    @DatabaseField(canBeNull = true, columnName = "v9_mapping")
    private String v9Mapping = null;
    @DatabaseField(canBeNull = true, columnName = "v10_mapping")
    private String v10Mapping = null;
    @DatabaseField(canBeNull = true, columnName = "v11_mapping")
    private String v11Mapping = null;
    @DatabaseField(canBeNull = true, columnName = "v12_mapping")
    private String v12Mapping = null;

    /**
     * When this is true, isUseInverterTime reports true whatever useInverterTime holds.
     */
    @DatabaseField(canBeNull = true, columnName = "sync_inverter_time")
    private boolean syncInverterTime = true;
    @DatabaseField(canBeNull = true, columnName = "use_inverter_time")
    private boolean useInverterTime = true;

    /**
     * ORMLite fills these collections with child rows whose foreign key points at this id when the
     * entity is read through a DAO. On an instance made with new they stay null.
     */
    @ForeignCollectionField
    private ForeignCollection<OutputEntity> outputs;
    @ForeignCollectionField
    private ForeignCollection<StatusEntity> statuses;
    @ForeignCollectionField
    private ForeignCollection<EventEntity> events;
    @DatabaseField(canBeNull = true, columnName = "last_batch_upload", dataType = DataType.DATE_LONG)
    private Date lastBatchUpload;

    /**
     * ORMLite needs a no-argument constructor to build instances from query results. Field
     * initialisers still run, so defaults such as useMasterKey=true apply before column values
     * overwrite them.
     */
    public InverterEntity() {
        // For ORMLite
    }

    /**
     * Only the connection address and PVOutput system id are set. Every other field keeps its
     * initial value, and id stays 0 until the entity is created in the database.
     */
    public InverterEntity(String address, String sysId) {
        this.bt_address = address;
        this.pvoSysId = sysId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * This returns the bt_address field, not the separate address column.
     */
    public String getAddress() {
        return bt_address;
    }

    public void setAddress(String address) {
        this.bt_address = address;
    }

    public InverterEntity getRootInverter() {
        return rootInverter;
    }

    public void setRootInverter(InverterEntity rootInverter) {
        this.rootInverter = rootInverter;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInstallerPassword() {
        return installerPassword;
    }

    public void setInstallerPassword(String installerPassword) {
        this.installerPassword = installerPassword;
    }

    public boolean isUseMasterKey() {
        return useMasterKey;
    }

    public void setUseMasterKey(boolean useMasterKey) {
        this.useMasterKey = useMasterKey;
    }

    public String getPvoSysKey() {
        return pvoSysKey;
    }

    public void setPvoSysKey(String pvoSysKey) {
        this.pvoSysKey = pvoSysKey;
    }

    public String getPvoSysId() {
        return pvoSysId;
    }

    public void setPvoSysId(String pvoSysId) {
        this.pvoSysId = pvoSysId;
    }

    public boolean isDonationMode() {
        return donationMode;
    }

    public void setDonationMode(boolean donationMode) {
        this.donationMode = donationMode;
    }

    public String getDonationModeTimestamp() {
        return donationModeTimestamp;
    }

    public void setDonationModeTimestamp(String donationModeTimestamp) {
        this.donationModeTimestamp = donationModeTimestamp;
    }

    public long getTimeDifference() {
        return timeDifference;
    }

    public void setTimeDifference(long timeDifference) {
        this.timeDifference = timeDifference;
    }

    public int getJitter() {
        return jitter;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInverterName() {
        return inverterName;
    }

    public void setInverterName(String inverterName) {
        this.inverterName = inverterName;
    }

    public String getPvoName() {
        return pvoName;
    }

    public void setPvoName(String pvoName) {
        this.pvoName = pvoName;
    }

    public String getPvoType() {
        return pvoType;
    }

    public void setPvoType(String pvoType) {
        this.pvoType = pvoType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InverterData.DeviceClass getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(InverterData.DeviceClass deviceClass) {
        this.deviceClass = deviceClass;
    }

    public InverterData.InverterModel getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(InverterData.InverterModel deviceType) {
        this.deviceType = deviceType;
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public long getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(long serialNum) {
        this.serialNum = serialNum;
    }

    public byte getNetId() {
        return netId;
    }

    public void setNetId(byte netId) {
        this.netId = netId;
    }

    public Date getPvoEarliestDate() {
        return pvoEarliestDate;
    }

    public void setPvoEarliestDate(Date date) {
        this.pvoEarliestDate = date;
    }

    public Date getEarliestDayDate() {
        return earliestDayDate;
    }

    public void setEarliestDayDate(Date date) {
        this.earliestDayDate = date;
    }

    public Date getEarliestMonthDate() {
        return earliestMonthDate;
    }

    public void setEarliestMonthDate(Date date) {
        this.earliestMonthDate = date;
    }

    public Date getEarliestEventDate() {
        return earliestEventDate;
    }

    public void setEarliestEventDate(Date date) {
        this.earliestEventDate = date;
    }

    public boolean isAutoUpload() {
        return autoUpload;
    }

    public void setAutoUpload(boolean autoUpload) {
        this.autoUpload = autoUpload;
    }

    public int getStatusInterval() {
        return statusInterval;
    }

    public void setStatusInterval(int statusInterval) {
        this.statusInterval = statusInterval;
    }

    public boolean isMultipleInverterSupport() {
        return multipleInverterSupport;
    }

    public void setMultipleInverterSupport(boolean multipleInverterSupport) {
        this.multipleInverterSupport = multipleInverterSupport;
    }

    public boolean isAutoLocation() {
        return autoLocation;
    }

    public void setAutoLocation(boolean autoLocation) {
        this.autoLocation = autoLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLocationProvider() {
        return locationProvider;
    }

    public void setLocationProvider(String locationProvider) {
        this.locationProvider = locationProvider;
    }

    public float getLocationAccuracy() {
        return locationAccuracy;
    }

    public void setLocationAccuracy(float locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public boolean isV5InverterTemp() {
        return v5InverterTemp;
    }

    public void setV5InverterTemp(boolean v5InverterTemp) {
        this.v5InverterTemp = v5InverterTemp;
    }

    public boolean isDonationFields() {
        return donationFields;
    }

    public void setDonationFields(boolean donationFields) {
        this.donationFields = donationFields;
    }

    public boolean isUploadV1() {
        return uploadV1;
    }

    public void setUploadV1(boolean uploadV1) {
        this.uploadV1 = uploadV1;
    }

    public String getV6Mapping() {
        return v6Mapping;
    }

    public void setV6Mapping(String v6Mapping) {
        this.v6Mapping = v6Mapping;
    }

    public String getV7Mapping() {
        return v7Mapping;
    }

    public void setV7Mapping(String v7Mapping) {
        this.v7Mapping = v7Mapping;
    }

    public String getV8Mapping() {
        return v8Mapping;
    }

    public void setV8Mapping(String v8Mapping) {
        this.v8Mapping = v8Mapping;
    }

    public String getV9Mapping() {
        return v9Mapping;
    }

    public void setV9Mapping(String v9Mapping) {
        this.v9Mapping = v9Mapping;
    }

    public String getV10Mapping() {
        return v10Mapping;
    }

    public void setV10Mapping(String v10Mapping) {
        this.v10Mapping = v10Mapping;
    }

    public String getV11Mapping() {
        return v11Mapping;
    }

    public void setV11Mapping(String v11Mapping) {
        this.v11Mapping = v11Mapping;
    }

    public String getV12Mapping() {
        return v12Mapping;
    }

    public void setV12Mapping(String v12Mapping) {
        this.v12Mapping = v12Mapping;
    }

    public boolean isSyncInverterTime() {
        return syncInverterTime;
    }

    public void setSyncInverterTime(boolean syncInverterTime) {
        this.syncInverterTime = syncInverterTime;
    }

    /**
     * Setting false has no visible effect while syncInverterTime is true, because
     * isUseInverterTime combines both flags.
     */
    public void setUseInverterTime(boolean useInverterTime) {
        this.useInverterTime = useInverterTime;
    }

    /**
     * The result is true when either flag is set. For example, useInverterTime=false with
     * syncInverterTime=true still returns true.
     */
    public boolean isUseInverterTime() {
        return useInverterTime || isSyncInverterTime();
    }

    public Date getLastBatchUpload() {
        return lastBatchUpload;
    }

    public void setLastBatchUpload(Date date) {
        this.lastBatchUpload = date;
    }

    public ForeignCollection<StatusEntity> getStatuses() {
        return statuses;
    }

    public ForeignCollection<OutputEntity> getOutputs() {
        return outputs;
    }

    public ForeignCollection<EventEntity> getEvents() {
        return events;
    }

    /**
     * Each candidate is trimmed, and the first non-empty one wins. For example, name "  " and
     * inverterName " Roof " give "Roof". The method returns "" rather than null when all three are
     * null or blank.
     */
    public String getSystemName() {
        if (getName() != null && !getName().trim().equals(""))
            return getName().trim();
        if (getInverterName() != null && !getInverterName().trim().equals(""))
            return getInverterName().trim();
        if (getPvoName() != null && !getPvoName().trim().equals(""))
            return getPvoName().trim();
        return "";
    }

    public String getConnectionDescription() {
        // With address "AA:BB" and system id "123" configured, the result is "AA:BB, 123". A null
        // address gives just "123", and when PVOutput is not configured it gives the address or
        // "". The system id is appended without a null check, which is safe here because
        // isPVOutputConfigured already requires it to be non-blank.
        return (getAddress() == null ? "" : getAddress()) +
                (isPVOutputConfigured() ? (getAddress() == null ? getPvoSysId() : ", " + getPvoSysId()) : "");
    }

    /**
     * The caller passes its current mapping as oldMapping, and that value is returned whenever no
     * usable stored mapping exists.
     */
    public String getVMapping(int version, String oldMapping) {
        String mapping = oldMapping;

        // Version 6 always consults v6Mapping. Versions 7 to 12 do so only when donationFields is
        // true. Any other version, or donationFields false, returns oldMapping unchanged.
        if (isDonationFields() || version == 6) {
            // A version outside 6 to 12 matches no case, so mapping keeps oldMapping.
            switch (version) {
                case 6:
                    mapping = getV6Mapping();
                    break;
                case 7:
                    mapping = getV7Mapping();
                    break;
                case 8:
                    mapping = getV8Mapping();
                    break;
                case 9:
                    mapping = getV9Mapping();
                    break;
                case 10:
                    mapping = getV10Mapping();
                    break;
                case 11:
                    mapping = getV11Mapping();
                    break;
                case 12:
                    mapping = getV12Mapping();
                    break;
            }
            // A stored null or whitespace-only mapping falls back to oldMapping. A non-blank
            // stored value is returned untrimmed, for example " a,b " stays as is.
            if (mapping == null || mapping.trim().equals(""))
                mapping = oldMapping;
        }

        return mapping;
    }

    public boolean isPVOutputConfigured()
    {
        // Both parts must hold. The system id must be non-blank, and either the master key flag is
        // on or a non-blank system key is stored. For example, useMasterKey=false, key "abc" and
        // id "" gives false, while useMasterKey=true, key null and id "42" gives true.
        return (isUseMasterKey() || (getPvoSysKey() != null && !getPvoSysKey().trim().equals("")))
                && getPvoSysId() != null && !getPvoSysId().trim().equals("");
    }

    @Override
    public int hashCode() {
        // This depends only on id, matching equals. Changing id, as creating the row does, after
        // putting the object in a HashSet or HashMap would leave it in the wrong bucket.
        return id + 355;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        // The classes must match exactly, so a subclass instance is never equal to a plain
        // InverterEntity even with the same id.
        if ((other != null) && (getClass() == other.getClass())) {
            InverterEntity otherInverter = (InverterEntity) other;
            if (id == otherInverter.id)
                result = true;
        }
        return result;
    }

    /*
    Orders by ascending id
     */
    @Override
    public int compareTo(InverterEntity inverter) {
        // Explicit comparisons are used instead of subtracting ids, so extreme id values cannot
        // overflow the sign. The result is 0 exactly when equals would be true.
        return getId() < inverter.getId() ? -1 : getId() == inverter.getId() ? 0 : 1;
    }
}
