package au.com.daldarex.solar;

import java.security.SecureRandom;
import java.util.Locale;

public class ConnectionConfig {
    private Inverter inverter = null;
    /**
     * Must have a public constructor taking a ConnectionConfig; createConnection finds it by
     * reflection.
     */
    private Class<? extends AbstractConnection> connectionClass = BluetoothConnection.class;
    private Brand connectionType = Brand.SMA;
    private String address = null;
    private String pin = "0000";
    private AccessLevel userLevel = AccessLevel.User;
    private boolean keepAlive = false;
    private boolean useCache = true;
    /**
     * With zero, archiveDays() passes equal start and end times, which archiveDayRange rejects
     * with IllegalStateException.
     */
    private int archiveDays = 0;
    private int archiveMonths = 0;
    private int eventMonths = 0;
    private boolean autoArchive = true;
    private boolean traceEnabled = false;
    private boolean traceOnError = false;
    private boolean reportErrors = true;
    /**
     * Taken from the JVM default locale when the config is built, not when it is read.
     */
    private String language = Locale.getDefault().getLanguage();
    private boolean debugMode = false;

    public ConnectionConfig() {
        new SecureRandom().nextLong();
    }

    /**
     * Built once from the address and pin current at first call; later setAddress or setPin calls
     * do not change the cached instance.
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

    /**
     * Any reflection failure, including an exception thrown by the constructor itself, surfaces as
     * a ChecksumException.
     */
    AbstractConnection createConnection() {
        try {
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
         * The qualified references to USER and INSTALLER compile before their declarations because
         * they are constant longs inlined at compile time.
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
    }

    public Brand getConnectionType() {
        return connectionType;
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

    public AccessLevel getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(AccessLevel userLevel) {
        this.userLevel = userLevel;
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

    public boolean isTraceOnError() {
        return traceOnError;
    }

    public void setTraceOnError(boolean traceOnError) {
        this.traceOnError = traceOnError;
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

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
