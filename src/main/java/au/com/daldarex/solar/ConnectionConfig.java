/*
 * Mutable settings for one inverter link: it picks the connection class, holds the address and
 * PIN, the access level, archive spans, and trace, checksum and data-handling flags, and builds
 * connections by reflection. Several setters store into a differently named field, such as
 * setReportTraces into traceEnabled, setSyncTime into setTime and setStopOnChecksumError into
 * strictChecksum. AbstractConnection reads it for the address, trace flags and archive spans, and
 * Inverter uses it to create a new connection for each command.
 */
package au.com.daldarex.solar;

import java.security.SecureRandom;
import java.util.Locale;

public class ConnectionConfig {
    private Inverter inverter = null;
    /**
     * Default link type; setConnectionClass swaps in another subclass, which needs a public
     * constructor taking a ConnectionConfig.
     */
    private Class<? extends AbstractConnection> connectionClass = BluetoothConnection.class;
    private Brand connectionType = Brand.SMA;
    private String address = null;
    private String pin = "0000";
    private AccessLevel userLevel = AccessLevel.User;
    private boolean keepAlive = false;
    private boolean useCache = true;
    /**
     * Archive spans count back from now; left at 0 they give an empty range that the archive
     * methods in AbstractConnection reject with IllegalStateException.
     */
    private int archiveDays = 0;
    private int archiveMonths = 0;
    private int eventMonths = 0;
    private boolean autoArchive = true;
    private boolean traceEnabled = false;
    private boolean traceOnError = false;
    private boolean reportErrors = true;
    /**
     * Taken from the default locale when the config is built, not when it is read.
     */
    private String language = Locale.getDefault().getLanguage();
    private boolean debugMode = false;
    private boolean multiInverter = false;
    private boolean setTime = false;
    /**
     * A bad checksum on a data reply fails the session when set, else it is only logged.
     */
    private boolean strictChecksum = true;
    private boolean spreadArchiveGaps = false;
    /**
     * Power readings the inverter leaves at zero are derived from voltage and current.
     */
    private boolean calculateMissingValues = true;
    private int retryCount = 0;
    private int retryDelay = 0;
    private boolean autoReconnect = false;

    public ConnectionConfig() {
        new SecureRandom().nextLong();
    }

    /**
     * Builds the Inverter on the first call from the address and PIN of that moment; later
     * setAddress or setPin calls do not change the cached one, and synchronization makes
     * concurrent first calls share one instance.
     */
    public synchronized Inverter getInverter() {
        if (address == null) {
            throw new ChecksumException("Root inverter address not set");
        }
        if (inverter == null) {
            inverter = new Inverter(address, pin);
        }
        return inverter;
    }

    AbstractConnection createConnection() {
        try {
            // getConstructor only finds a public constructor taking exactly ConnectionConfig; any
            // reflective failure, including an exception the constructor throws, comes back
            // wrapped in ChecksumException with the cause kept.
            return connectionClass.getConstructor(ConnectionConfig.class).newInstance(this);
        } catch (Exception ex) {
            throw new ChecksumException("Failed to instantiate Connection", ex);
        }
    }

    public void setConnectionClass(Class<? extends AbstractConnection> connectionClass) {
        this.connectionClass = connectionClass;
    }

    public static enum Brand {
        SMA, GINLONG
    }

    public static enum AccessLevel {
        /**
         * Each level carries a numeric code and a character, the latter returned by both getSymbol
         * and getPasswordKey.
         */
        User(AccessLevel.USER, '\u0088'), Installer(AccessLevel.INSTALLER, '\u00bb');

        private static final long USER = 0x7L;
        private static final long INSTALLER = 0xaL;

        private final long code;
        private final char symbol;

        private AccessLevel(long code, char symbol) {
            this.code = code;
            this.symbol = symbol;
        }

        long getCode() {
            return code;
        }

        char getSymbol() {
            return symbol;
        }

        char getPasswordKey() {
            return getSymbol();
        }
    }

    public Brand getConnectionType() {
        return connectionType;
    }

    public Brand getBrand() {
        return getConnectionType();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPassword() {
        // Password and PIN are one field, so setPassword and setPin overwrite each other.
        return getPin();
    }

    public void setPassword(String password) {
        setPin(password);
    }

    /**
     * The inverter that readings from this config belong to is named by its address.
     */
    public String getDeviceId() {
        return getAddress();
    }

    public AccessLevel getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(AccessLevel userLevel) {
        this.userLevel = userLevel;
    }

    public AccessLevel getAccessLevel() {
        return getUserLevel();
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public int getArchiveDays() {
        return archiveDays;
    }

    public void setArchiveDays(int archiveDays) {
        this.archiveDays = archiveDays;
    }

    public int getArchiveMonths() {
        return archiveMonths;
    }

    public void setArchiveMonths(int archiveMonths) {
        this.archiveMonths = archiveMonths;
    }

    public int getEventMonths() {
        return eventMonths;
    }

    public boolean isAutoArchive() {
        return autoArchive;
    }

    public void setAutoArchive(boolean autoArchive) {
        this.autoArchive = autoArchive;
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    /**
     * Keeps the connection trace so that it is reported on a checksum error.
     */
    public void setReportTraces(boolean reportTraces) {
        setTraceEnabled(reportTraces);
    }

    public boolean isTraceOnError() {
        return traceOnError;
    }

    public void setTraceOnError(boolean traceOnError) {
        this.traceOnError = traceOnError;
    }

    /**
     * Reports the kept trace after every connection, not only after a checksum error.
     */
    public void setAlwaysReportTraces(boolean alwaysReportTraces) {
        setTraceOnError(alwaysReportTraces);
    }

    public boolean isReportErrors() {
        return reportErrors;
    }

    public void setReportErrors(boolean reportErrors) {
        this.reportErrors = reportErrors;
    }

    public String getLanguage2() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return getLanguage2();
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isMultiInverter() {
        return multiInverter;
    }

    public void setMultipleInverterSupport(boolean multiInverter) {
        // Stores into multiInverter, read back by isMultiInverter.
        this.multiInverter = multiInverter;
    }

    public boolean isSetTime() {
        return setTime;
    }

    public void setSyncTime(boolean setTime) {
        // Stores into setTime, read back by isSetTime.
        this.setTime = setTime;
    }

    public boolean isStrictChecksum() {
        return strictChecksum;
    }

    public void setStopOnChecksumError(boolean strictChecksum) {
        // Stores into strictChecksum, read back by isStrictChecksum.
        this.strictChecksum = strictChecksum;
    }

    public boolean isSpreadArchiveGaps() {
        return spreadArchiveGaps;
    }

    public void setAverageMissingData(boolean spreadArchiveGaps) {
        // Stores into spreadArchiveGaps, read back by isSpreadArchiveGaps.
        this.spreadArchiveGaps = spreadArchiveGaps;
    }

    /**
     * There is no setter for this flag, so it keeps its initial value of true.
     */
    boolean calculateMissingValues() {
        return calculateMissingValues;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }
}
