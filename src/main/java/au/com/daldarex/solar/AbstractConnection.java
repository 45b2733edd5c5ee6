/*
 * Base for one inverter link: it keeps the config, a per-connection TraceLog, the buffered streams
 * a subclass supplies, one request buffer reused for each request and the list of InverterData
 * readings. runCommand drives a session in a fixed order: connectLocked calls the subclass open(),
 * which must install the streams through setInput and setOutput; InverterProtocol.create(this)
 * then connects, the callback runs, and nested finally blocks let the protocol disconnect and then
 * disconnectLocked close and drop the streams. During the session the protocol builds requests
 * with allocateRequest and the put methods, sends them with sendRequest and reads replies through
 * the read methods, while callbacks query readings through collect. Failures surface as unchecked
 * ChecksumException, and failWithResponseAndCause adds hex dumps and the kept trace.
 */
package au.com.daldarex.solar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import com.workplacesystems.utilsj.collections.IterativeCallback;
import com.workplacesystems.utilsj.collections.FilterableArrayList;

public abstract class AbstractConnection {

    /**
     * Used between dump sections; the rows inside appendDump start with a bare newline instead.
     */
    private static final String LINE_SEPARATOR =
            System.getProperty("line.separator");
    private final ConnectionConfig settings;
    private final TraceLog log;
    private BufferedInputStream input = null;
    private BufferedOutputStream output = null;

    public AbstractConnection(ConnectionConfig settings) {
        this.settings = settings;
        // Trace keeping is fixed when the connection is built, so changing the config's trace flag
        // later does not affect this connection's log.
        log = new TraceLog(settings.isTraceEnabled());
    }

    protected final ConnectionConfig getSettings() {
        // All associated configuration for the current connection
        return settings;
    }

    final TraceLog getLog() {
        return log;
    }

    protected final ConnectionConfig getConfig() {
        return settings;
    }

    /**
     * Parses each part as base 16, and byteValue keeps the low eight bits, so parts 12, 34, 56
     * give the bytes 0x56, 0x34, 0x12 and a part FF becomes -1.
     */
    byte[] getAddressBytes() {
        String[] hexBytes = getAddressParts();
        byte[] addressBytes = new byte[hexBytes.length];
        int i = 0;
        // the address bytes are stored in reverse order, so iterate backwards
        for (int j = hexBytes.length - 1; j >= 0; j--) {
            addressBytes[i++] = Integer.valueOf(Integer.parseInt(hexBytes[j], 16)).byteValue();
        }
        // The dump always reads six entries, so an address with fewer than six hex pairs makes it
        // throw ArrayIndexOutOfBoundsException; extra pairs are kept in the result but not shown.
        logBytes("address***", 6, addressBytes);
        return addressBytes;
    }

    /**
     * Clock for the archive methods; overriding it fixes the instant the archive ranges are
     * counted back from.
     */
    protected GregorianCalendar now() {
        return new GregorianCalendar();
    }

    GregorianCalendar getCalendar() {
        return now();
    }

    byte[] getRootAddress() {
        return getAddressBytes();
    }

    protected String[] getAddressParts() {
        // A null address throws NullPointerException at the replace call.
        String address = settings.getAddress();
        String hex = address.replace(":", "");
        // The lookbehind on \G splits after every second character, so 123456 gives 12, 34, 56; an
        // odd length leaves a one-character last part.
        String[] hexBytes = hex.split("(?<=\\G..)");
        return hexBytes;
    }

    void logBytes(String message, int size, byte[] bytes) {
        logBytesWithNote(message, size, bytes, null);
    }

    void logBytesWithNote(String message, int size, byte[] bytes, String note) {
        StringBuilder hexString = new StringBuilder();
        appendDump(hexString, message, size, bytes, note);
        log.trace(hexString.toString());
    }

    void dump(String message, int size, byte[] bytes) {
        logBytes(message, size, bytes);
    }

    void dumpFramed(String message, int size, byte[] bytes, String note) {
        logBytesWithNote(message, size, bytes, note);
    }

    /**
     * Appends a header row of column numbers 00 to 09, then the first size bytes as upper-case
     * hex, ten per row, each row labelled with the zero-padded decimal index of its first byte:
     * size 12 gives a row 00000000 with ten bytes and a row 00000010 with two. Size must not
     * exceed bytes.length, and size 0 leaves only the header row.
     */
    void appendDump(StringBuilder hexString, String message, int size, byte[] bytes, String note) {
        hexString.append(message);
        hexString.append(AbstractConnection.LINE_SEPARATOR).append("--------:");
        int i;
        for (i = 0; i < 10; i++) {
            hexString.append(String.format(" %02x", i));
        }
        int j = 0;
        for (i = 0; i < size; i++) {
            if (j % 10 == 0) {
                hexString.append(String.format("\n%08d: ", j));
            }
            hexString.append(String.format("%02X ", bytes[i]));
            j++;
        }
        // The note, when given, goes on its own line after the last row.
        if (note != null) {
            hexString.append(AbstractConnection.LINE_SEPARATOR).append(note);
        }
        hexString.append(AbstractConnection.LINE_SEPARATOR);
    }

    // Connection bits

    protected final void setInput(InputStream input) {
        // Both streams are wrapped in buffers, so getInput and getOutput return the wrappers, and
        // output only reaches the device once flushed, as sendRequest does.
        this.input = new BufferedInputStream(input);
    }

    protected final void setOutput(OutputStream output) {
        this.output = new BufferedOutputStream(output);
    }

    protected InputStream getInput() {
        return input;
    }

    protected OutputStream getOutput() {
        return output;
    }

    protected final void setInputStream(InputStream input) {
        setInput(input);
    }

    protected final void setOutputStream(OutputStream output) {
        setOutput(output);
    }

    protected InputStream getInputStream() {
        return getInput();
    }

    protected OutputStream getOutputStream() {
        return getOutput();
    }

    /**
     * Synchronized on this connection; when open() makes isOpen true, a second connect attempt
     * fails with ChecksumException, and any IOException from open is rethrown wrapped.
     */
    private synchronized void connectLocked() {
        try {
            if (isOpen()) {
                throw new ChecksumException("Inverter already connected.");
            }
            open();
        } catch (IOException ex) {
            throw new ChecksumException(ex);
        }
    }

    /**
     * The streams are cleared in finally so they are dropped even when close2 fails; that
     * IOException is still rethrown wrapped.
     */
    private synchronized void disconnectLocked() {
        try {
            close2();
        } catch (IOException ex) {
            throw new ChecksumException(ex);
        } finally {
            output = null;
            input = null;
        }
    }

    /**
     * Subclasses must install the streams with setInput and setOutput here; runCommand calls it
     * once per session through connectLocked.
     */
    protected abstract void open() throws IOException;

    /**
     * Called after the protocol disconnects; it must release what open created and leave isOpen
     * false, or the next connectLocked refuses to open.
     */
    protected abstract void close2() throws IOException;

    protected abstract boolean isOpen();

    // Run command

    boolean checksumError = false;
    /**
     * Set in each runCommand; readValue and the archive methods dereference it, so before the
     * first session they throw NullPointerException and they are meant to run only while a
     * callback is evaluating.
     */
    private InverterProtocol protocol = null;

    void runCommand(final ConnectionCallback callback) {
        // Opening happens outside the try, so when open fails neither protocol.disconnect nor
        // disconnectLocked runs.
        connectLocked();
        try {
            // A new protocol object is made for every session, so state such as a reply it has
            // read does not carry over to the next session.
            protocol = InverterProtocol.create(this);
            protocol.connect();
            // The callback gets this connection only after the protocol has connected, so its
            // requests reach a connected protocol.
            callback.setConnection(this);
            callback.evaluate();
        } finally {
            // Nested finally blocks make disconnectLocked run even when protocol.disconnect
            // throws.
            try {
                if (protocol != null) {
                    protocol.disconnect();
                }
            } finally {
                if (checksumError || settings.isTraceOnError()) {
                    // The kept trace is only filled when trace keeping is on, so without it there
                    // is nothing to report.
                    if (settings.isTraceEnabled()) {
                        StringBuilder errorDump = new StringBuilder();
                        if (checksumError) {
                            errorDump.append("Checksum error occurred during connection");
                        } else {
                            errorDump.append("Debug connection trace");
                        }
                        errorDump.append(AbstractConnection.LINE_SEPARATOR).append("Complete trace-------------------------").append(AbstractConnection.LINE_SEPARATOR)
                                .append(log.getTrace()).append(AbstractConnection.LINE_SEPARATOR).append("---------------------------------------");
                        new ChecksumException(errorDump.toString());
                    }
                }
                disconnectLocked();
            }
        }
    }

    // Data retrieval

    protected int randomId() {
        // Shifting one random int left 16 and adding a second gives an arbitrary int (overflow
        // just wraps); its remainder mod 100000000 lies in -99999999..99999999, so the result lies
        // in 800000001..999999999.
        SecureRandom random = new SecureRandom();
        int r1 = random.nextInt() << 16;
        int r2 = r1 + random.nextInt();
        return r2 % 100000000 + 900000000;
    }

    int getSerialNumber() {
        return randomId();
    }

    protected boolean readValue(InverterData.DataFlag dataFlag, Object... parameters) {
        // Returns the protocol's answer for the flag; the flag and parameters are passed through
        // unchanged.
        return protocol.handleCommand(dataFlag, parameters);
    }

    /**
     * Shared by the protocol, which adds readings while connecting, and by callbacks, which read
     * it through collect.
     */
    private final FilterableArrayList<InverterData> readings = new FilterableArrayList<InverterData>();

    List<InverterData> getReadings() {
        return readings;
    }

    List<InverterData> getInverters() {
        return getReadings();
    }

    protected <R> R collect(IterativeCallback<InverterData, R> collection) {
        return collection.query(readings);
    }

    void forEachInverter(IterativeCallback<InverterData, Void> callback) {
        collect(callback);
    }

    void readDayArchive() {
        archiveDays();
    }

    void readMonthArchive() {
        archiveMonths();
    }

    void readEventData() {
        archiveEventMonths();
    }

    /**
     * The range ends now and starts archiveDays days earlier; with archiveDays 0 both ends are
     * equal and archiveDayRange throws, so the setting must be at least 1.
     */
    protected void archiveDays() {
        GregorianCalendar endTimeGc = now();
        GregorianCalendar startTimeGc = (GregorianCalendar)endTimeGc.clone();
        startTimeGc.add(Calendar.DAY_OF_YEAR, getSettings().getArchiveDays() * -1);
        archiveDayRange(startTimeGc, endTimeGc);
    }

    protected void archiveDayRange(GregorianCalendar startTimeGc, GregorianCalendar endTimeGc) {
        // The start must be strictly earlier than the end; equal times are rejected as well.
        if (!startTimeGc.before(endTimeGc)) {
            throw new IllegalStateException("endTimeGc must not be after startTimeGc");
        }
        log.debug("Archive day data");
        // Working on clones leaves the caller's calendars unchanged.
        GregorianCalendar start = (GregorianCalendar)startTimeGc.clone();
        GregorianCalendar end = (GregorianCalendar)endTimeGc.clone();
        // Both ends are cut to midnight and the end moved one day on: start day 7 14:30 and end
        // day 10 14:30 become day 7 00:00 and day 11 00:00, so the whole end day is asked for.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        end.add(Calendar.DAY_OF_YEAR, 1);
        protocol.fetchDaily(start, end);
    }

    protected void archiveMonths() {
        GregorianCalendar endTimeGc = now();
        GregorianCalendar startTimeGc = (GregorianCalendar)endTimeGc.clone();
        // Same as archiveDays but counted in months, with the same rule that a setting of 0 throws
        // in the range method.
        startTimeGc.add(Calendar.MONTH, getSettings().getArchiveMonths() * -1);
        archiveMonthRange(startTimeGc, endTimeGc);
    }

    protected void archiveMonthRange(GregorianCalendar startTimeGc, GregorianCalendar endTimeGc) {
        if (!startTimeGc.before(endTimeGc)) {
            throw new IllegalStateException("endTimeGc must not be after startTimeGc");
        }
        log.debug("Archive month data");
        GregorianCalendar start = (GregorianCalendar)startTimeGc.clone();
        GregorianCalendar end = (GregorianCalendar)endTimeGc.clone();
        // Both ends are set to 12:00 of their own day, without the extra day the daily range adds:
        // start at 09:15 and end at 17:40 both become 12:00 on the same days.
        start.set(Calendar.HOUR_OF_DAY, 12);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        end.set(Calendar.HOUR_OF_DAY, 12);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        protocol.fetchMonthly(start, end);
    }

    protected void archiveEventMonths() {
        GregorianCalendar endTimeGc = now();
        GregorianCalendar startTimeGc = (GregorianCalendar)endTimeGc.clone();
        // Counted back by the event-months setting, with the same start-before-end rule as the
        // other archive ranges.
        startTimeGc.add(Calendar.MONTH, getSettings().getEventMonths() * -1);
        archiveEventMonthRange(startTimeGc, endTimeGc);
    }

    protected void archiveEventMonthRange(GregorianCalendar startTimeGc, GregorianCalendar endTimeGc) {
        if (!startTimeGc.before(endTimeGc)) {
            throw new IllegalStateException("endTimeGc must not be after startTimeGc");
        }
        log.debug("Event month data");
        GregorianCalendar start = (GregorianCalendar)startTimeGc.clone();
        GregorianCalendar end = (GregorianCalendar)endTimeGc.clone();
        start.set(Calendar.HOUR_OF_DAY, 12);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        end.set(Calendar.HOUR_OF_DAY, 12);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        // Event ranges use the same noon alignment as months but are passed to fetchYearly.
        protocol.fetchYearly(start, end);
    }

    // Data transfer

    private ByteBuffer requestBuffer;
    /**
     * failWithResponseAndCause dumps this whole buffer up to its capacity, not up to its position.
     */
    ByteBuffer received;

    void allocateRequest(int size) {
        // Replaces any earlier request, so each request starts at position 0 in a fresh
        // zero-filled buffer of exactly size bytes, in big-endian order until setByteOrder is
        // called.
        requestBuffer = ByteBuffer.allocate(size);
    }

    void setByteOrder(ByteOrder order) {
        // Must follow allocateRequest, because each new buffer starts big-endian and a null buffer
        // throws NullPointerException; the order matters only for multi-byte values.
        requestBuffer.order(order);
    }

    void reset(int size) {
        allocateRequest(size);
    }

    void setOrder(ByteOrder order) {
        setByteOrder(order);
    }

    void putByte(byte b) {
        // Relative put: advances the position, which is the length sendRequest writes; a put past
        // the allocated size throws BufferOverflowException.
        requestBuffer.put(b);
    }

    void putByteAt(int index, byte b) {
        // Absolute put: changes a byte inside the buffer without moving the position, so the
        // request length stays the same.
        requestBuffer.put(index, b);
    }

    void putBytes(byte[] b) {
        requestBuffer.put(b);
    }

    void put(byte b) {
        putByte(b);
    }

    void writeByte(byte b) {
        putByte(b);
    }

    void writeBytes(byte[] b) {
        putBytes(b);
    }

    void setByte(int index, byte b) {
        putByteAt(index, b);
    }

    byte getByte(int i) {
        return requestBuffer.get(i);
    }

    int getRequestLength() {
        // Counts only bytes written by relative puts, and is exactly the number of bytes
        // sendRequest sends.
        return requestBuffer.position();
    }

    int getPosition() {
        return getRequestLength();
    }

    void sendRequest() {
        // Logged before writing so the trace shows the request even when the write fails.
        logBytes("Sending data: ", requestBuffer.position(), requestBuffer.array());
        try {
            // Only the first position bytes of the backing array are sent; flush is needed because
            // the output is buffered.
            output.write(requestBuffer.array(), 0, requestBuffer.position());
            output.flush();
        } catch (IOException ex) {
            throw new ChecksumException(ex);
        }
    }

    void send() {
        sendRequest();
    }

    int readInto(byte[] buffer) throws IOException {
        // A single read may return fewer bytes than the array holds, or -1 at end of stream; that
        // count is returned to the caller.
        return input.read(buffer);
    }

    int readRange(byte[] buffer, int offset, int length) throws IOException {
        return input.read(buffer, offset, length);
    }

    int readHeader(byte[] buffer) throws IOException {
        return readInto(buffer);
    }

    int read(byte[] buffer, int offset, int length) throws IOException {
        return readRange(buffer, offset, length);
    }

    InverterData findReadingByHeader(final byte[] header, final int offset) {
        return new IterativeCallback<InverterData, InverterData>() {
            @Override
            protected void visit(InverterData reading) {
                // A reading matches when its header equals the six bytes of header starting at
                // offset; copyOfRange pads with zeros past the end of the array and throws when
                // offset lies beyond it.
                if (Arrays.equals(reading.getHeader(), Arrays.copyOfRange(header, offset, offset + 6))) {
                    setResult(reading);
                }
            }
        }.query(readings);
    }

    InverterData findInverter(byte[] header, int offset) {
        return findReadingByHeader(header, offset);
    }

    InverterData findReadingByCodeAndTime(final short code, final long time) {
        return new IterativeCallback<InverterData, InverterData>() {
            @Override
            protected void visit(InverterData reading) {
                // Matches on both the device status code and the serial number, the latter
                // compared with the time argument.
                if (reading.getDeviceStatusCode() == code && reading.getSerialNumber() == time) {
                    setResult(reading);
                }
            }
        }.query(readings);
    }

    InverterData findInverterById(short code, long time) {
        return findReadingByCodeAndTime(code, time);
    }

    void failWithResponse(String message, ByteBuffer responseBuffer) {
        failWithResponseAndCause(message, responseBuffer, null);
    }

    void fail(String message, ByteBuffer responseBuffer) {
        failWithResponse(message, responseBuffer);
    }

    void failOnException(String message, ByteBuffer responseBuffer, Exception exception) {
        failWithResponseAndCause(message, responseBuffer, exception);
    }

    /**
     * Always throws. The dump shows the sent request up to its position, the given response up to
     * its position, and the whole received field up to its capacity.
     */
    void failWithResponseAndCause(String message, ByteBuffer responseBuffer,
            Exception exception) {
        StringBuilder errorDump = new StringBuilder(message)
                .append(AbstractConnection.LINE_SEPARATOR);
        // requestBuffer is null until the first allocateRequest, so a failure before any request
        // skips this section.
        if (requestBuffer != null) {
            appendDump(errorDump, "Sent data: ", requestBuffer.position(), requestBuffer.array(), null);
        }
        if (responseBuffer != null) {
            appendDump(errorDump, AbstractConnection.LINE_SEPARATOR + "Response-------------------------------", responseBuffer.position(), responseBuffer.array(),
                    "---------------------------------------");
        }
        // This is the received field, not the responseBuffer parameter.
        if (this.received != null) {
            appendDump(errorDump, AbstractConnection.LINE_SEPARATOR + "Complete response----------------------", this.received.capacity(), this.received.array(),
                    "---------------------------------------");
        }
        // Only with trace keeping on is the kept trace non-empty, so only then is it attached.
        if (settings.isTraceEnabled()) {
            errorDump.append(AbstractConnection.LINE_SEPARATOR).append("Complete trace-------------------------").append(AbstractConnection.LINE_SEPARATOR).append(log.getTrace())
                    .append(AbstractConnection.LINE_SEPARATOR).append("---------------------------------------");
        }
        // Without a cause the message-only constructor is used, so no null cause is recorded.
        if (exception == null) {
            throw new ChecksumException(errorDump.toString());
        }
        throw new ChecksumException(errorDump.toString(), exception);
    }
}
