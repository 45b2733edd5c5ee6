/*
 * Inverter protocol that reads one fixed status reply and answers every data request from it.
 * connect sends a fixed 55-byte request, waits up to ten seconds for a 4-byte reply header, checks
 * it against HEADER and adds a single reading; the first handleCommand then reads the other 51
 * bytes into the same little-endian buffer. Every request is decoded from that one snapshot at
 * fixed offsets into reading 0, so repeated requests in a session see the same values. disconnect
 * sends nothing and only logs.
 */
package au.com.daldarex.solar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import au.com.daldarex.solar.InverterData.DataFlag;

final class GinlongInverter extends InverterProtocol {

    private static final byte[] INIT_REQUEST = new byte[]{126, 1, -95, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -94};

    private static final byte[] HEADER = new byte[]{
            (byte)0x7e, (byte)0x01, (byte)0xa1, (byte)0x1c
    };

    /**
     * Holds the whole 55-byte reply, header at 0 to 3 and body at 4 to 54; the offsets in
     * handleCommand index this buffer absolutely, not the body.
     */
    private ByteBuffer buffer;

    /**
     * Set once the body has been read, so the body is read only by the first handleCommand of each
     * protocol instance.
     */
    private boolean initialised = false;

    public GinlongInverter(AbstractConnection connection) {
        super(connection);
    }

    @Override
    void connect() {
        device.getLog().debug("initialise inverters");
        // Reply and request are both 55 bytes and little-endian, so multi-byte reads such as
        // getShort(8) take the low byte first.
        buffer = ByteBuffer.allocate(55);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        device.allocateRequest(55);
        device.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        // The fixed request must be in the request buffer before sendRequest, which writes only
        // what has been put.
        writeBytes(INIT_REQUEST);
        device.sendRequest();
        final byte[] header = new byte[4];
        Callable<Integer> call = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return readHeader();
            }

            public Integer readHeader() throws Exception {
                return device.readInto(header);
            }
        };
        // read the header with a timeout
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The read runs on its own thread so the wait can be bounded: future.get gives up after
        // 10000 ms, and a timeout, interruption or read error all end in failWithResponseAndCause,
        // which always throws. Calling shutdown right after submit stops new tasks but lets the
        // submitted read run.
        Future<Integer> future = executor.submit(call);
        executor.shutdown();
        try {
            future.get(10000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            device.failWithResponseAndCause("Exception while reading header", buffer, e);
        }
        // The four header bytes land at positions 0 to 3 of the buffer, so the body read later
        // continues at position 4.
        buffer.put(header);
        // {0x7e, 0x01, 0xa1, 0x1c}
        if (!Arrays.equals(header, HEADER)) {
            // A header that differs in any byte fails the session, with the buffer read so far in
            // the dump.
            device.failWithResponse("Incorrect response received ", buffer);
        }
        InverterData reading = new InverterData(device.getSettings(), null, (byte)0);
        // The only reading this protocol adds; handleCommand always works on index 0.
        device.getReadings().add(reading);
    }

    @Override
    boolean handleCommand(DataFlag dataFlag, Object... parameters) {
        boolean recognised;
        if (!initialised) {
            // rest of the response after the header
            final byte[] body = new byte[55 - HEADER.length];
            // The body is the other 51 bytes of the 55-byte reply, read with the same 10-second
            // bound as the header.
            Callable<Integer> call = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return readResponse();
                }

                public Integer readResponse() throws Exception {
                    return device.readInto(body);
                }
            };
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<Integer> future = executor.submit(call);
            executor.shutdown();
            try {
                future.get(10000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                device.failWithResponseAndCause("Exception while reading header", buffer, e);
            }
            // Fills positions 4 to 54, leaving the buffer full, so another put would overflow; the
            // flag set next keeps this block from running again.
            buffer.put(body);
            initialised = true;
        }
        if (!initialised) {
            recognised = false;
        } else {
            InverterData reading = device.getReadings().get(0);
            // The flag is recorded before decoding, so hasFlag below already sees the current
            // request as well as earlier ones.
            reading.addEvent(dataFlag);
            switch (dataFlag) {
                case EnergyProduction:
                    // Bytes 14 to 17 as a little-endian int, times 1000.
                    reading.setGridPower(buffer.getInt(14) * 1000);
                    device.getLog().debug(String.format("%-12s: %.3f (kWh)",
                            "ETotal",
                            reading.getGridPower()));
                    recognised = true;
                    break;
                case SpotGridFrequency:
                    // Bytes 24 to 25 as a signed short, stored as read.
                    reading.setTotalEnergy(buffer.getShort(24));
                    device.getLog().debug(String.format("%-12s: %.2f (Hz)",
                            "GridFreq",
                            reading.getTotalEnergy()));
                    recognised = true;
                    break;
                case SpotACPower:
                case SpotACVoltage:
                    // Power and voltage requests share one decode: bytes 8 to 9 times 10 as
                    // voltage and bytes 10 to 11 times 100 as current, both at index 0. A raw 2300
                    // at offset 8 is stored as 23000; getShort is signed, so raw values above
                    // 32767 come out negative.
                    reading.setAcVoltage(buffer.getShort(8) * 10, 0);
                    reading.setAcCurrent(buffer.getShort(10) * 100, 0);
                    // Power is logged only once both flags have been requested in this session, so
                    // the first of the two requests logs nothing for power.
                    if (reading.hasFlag(DataFlag.SpotACPower) && reading.hasFlag(DataFlag.SpotACVoltage)) {
                        device.getLog().debug(String.format("%-12s: %.3f (kW)",
                                "Pac",
                                reading.getAcPower(0)));
                    }
                    if (dataFlag == DataFlag.SpotACVoltage) {
                        device.getLog().debug(String.format("%-12s: %.2f (V)",
                                "Uac",
                                reading.getAcVoltage(0)));
                        device.getLog().debug(String.format("%-12s: %.3f (A)",
                                "Iac",
                                reading.getAcCurrent(0)));
                    }
                    recognised = true;
                    break;
                case MaxACPower:
                    recognised = false;
                    break;
                case MaxACPower2:
                    recognised = false;
                    break;
                case SpotACTotalPower:
                    recognised = false;
                    break;
                case SpotDCPower:
                case SpotDCVoltage:
                    // Two DC inputs: voltages from bytes 4 and 28 times 10, currents from bytes 6
                    // and 30 times 100, stored at indices 0 and 1.
                    reading.setDcVoltage(buffer.getShort(4) * 10, 0);
                    reading.setDcVoltage(buffer.getShort(28) * 10, 1);
                    reading.setDcCurrent(buffer.getShort(6) * 100, 0);
                    reading.setDcCurrent(buffer.getShort(30) * 100, 1);
                    if (reading.hasFlag(DataFlag.SpotDCPower) && reading.hasFlag(DataFlag.SpotDCVoltage)) {
                        device.getLog().debug(String.format("%-12s: %.3f (kW)",
                                "Pdc1",
                                reading.getDcPower(0)));
                        device.getLog().debug(String.format("%-12s: %.3f (kW)",
                                "Pdc2",
                                reading.getDcPower(1)));
                    }
                    if (dataFlag == DataFlag.SpotDCVoltage) {
                        device.getLog().debug(String.format("%-12s: %.2f (V)",
                                "Udc1",
                                reading.getDcVoltage(0)));
                        device.getLog().debug(String.format("%-12s: %.2f (V)",
                                "Udc2",
                                reading.getDcVoltage(1)));
                        device.getLog().debug(String.format("%-12s: %.3f (A)",
                                "Idc1",
                                reading.getDcCurrent(0)));
                        device.getLog().debug(String.format("%-12s: %.3f (A)",
                                "Idc2",
                                reading.getDcCurrent(1)));
                    }
                    recognised = true;
                    break;
                case TypeLabel:
                    recognised = false;
                    break;
                case SoftwareVersion:
                    recognised = false;
                    break;
                case DeviceStatus:
                    recognised = false;
                    break;
                case GridRelayStatus:
                    recognised = false;
                    break;
                case OperationTime:
                    recognised = false;
                    break;
                case BatteryChargeStatus:
                    recognised = false;
                    break;
                case BatteryInfo:
                    recognised = false;
                    break;
                case InverterTemperature:
                    recognised = false;
                    break;
                // Every flag not decoded above returns false, though addEvent has already recorded
                // it on the reading.
                default:
                    recognised = false;
                    break;
            }
        }
        return recognised;
    }

    @Override
    void fetchDaily(GregorianCalendar startTimeGc, GregorianCalendar endTimeGc) {

    }

    @Override
    void fetchMonthly(GregorianCalendar startTimeGc, GregorianCalendar endTimeGc) {

    }

    @Override
    void fetchYearly(GregorianCalendar startTimeGc, GregorianCalendar endTimeGc) {

    }

    @Override
    void disconnect() {
        device.getLog().debug("logoff inverters");
    }
}
