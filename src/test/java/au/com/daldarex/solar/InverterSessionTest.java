/*
 * Runs whole sessions against InverterStandIn over the emulated Bluetooth stack and checks what
 * they decode against the values InverterStandIn computes for itself. Before each test the
 * InverterStandIn is reset and its clock is pinned to `time`, so every value that depends on time
 * is the same on both sides. `read` builds one command through `config.getInverter().runCommand`:
 * its callback requests each flag, then collects the single `InverterData` that comes back. The
 * tests cover decoding, a session longer than 127 requests, a refused login, and a corrupted
 * reply.
 */
package au.com.daldarex.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.com.daldarex.solar.InverterData.DataFlag;
import au.com.daldarex.solar.standin.BluetoothEmulatorStandIn;
import au.com.daldarex.solar.standin.InverterStandIn;

import com.workplacesystems.utilsj.collections.IterativeCallback;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Sessions with the inverter stand-in over BluetoothConnection (bluecove's emulated Bluetooth),
 * set up as InverterConnection.createConnection sets up the engine's.
 */
public class InverterSessionTest {
    private final InverterStandIn inverter = InverterStandIn.at(InverterStandIn.ADDRESS);
    /**
     * A fixed midday instant in the inverter's own zone; the expected values and the day archive
     * window are both derived from it.
     */
    private final ZonedDateTime time = ZonedDateTime.of(2024, 3, 20, 12, 30, 0, 0, inverter.zone);

    @Before
    public void reachInverter() throws Exception {
        BluetoothEmulatorStandIn.reach();
        inverter.reset();
        // Without pinning the clock, `acWatts(now)` and the values the session reads could be
        // taken at different instants and would not match.
        inverter.setClock(time.toInstant().toEpochMilli());
    }

    private ConnectionConfig config(String password) {
        ConnectionConfig config = new ConnectionConfig();
        config.setAddress(InverterStandIn.ADDRESS);
        config.setUserLevel(ConnectionConfig.AccessLevel.User);
        config.setPassword(password);
        // `corruptedReplyIsCaughtByChecksum` relies on this: the read is expected to end in a
        // `ChecksumException` rather than go on past the bad reply.
        config.setStopOnChecksumError(true);
        return config;
    }

    /** Requests the flags (the day archive for the stand-in's day) and returns the one inverter read. */
    private InverterData read(ConnectionConfig config, final DataFlag... flags) {
        // The day window runs from midnight to the next midnight in the inverter's zone, so the
        // archive covers the whole day up to the pinned clock.
        final GregorianCalendar dayStart = GregorianCalendar.from(time.truncatedTo(ChronoUnit.DAYS));
        final GregorianCalendar dayEnd = GregorianCalendar.from(time.truncatedTo(ChronoUnit.DAYS).plusDays(1));
        // A one-element array lets the anonymous callback hand its result back to this method.
        final InverterData[] read = new InverterData[1];
        config.getInverter().runCommand(config, new ConnectionCallback() {
            @Override
            protected void evaluate() {
                for (DataFlag flag : flags) {
                    // Only the day archive request takes a time window; every other flag is
                    // requested on its own.
                    if (flag == DataFlag.DayArchiveData) {
                        requestValue(flag, dayStart, dayEnd);
                    } else {
                        requestValue(flag);
                    }
                }
                // The visitor keeps whichever `InverterData` it visits last; with one inverter
                // that is the only one.
                read[0] = collect(new IterativeCallback<InverterData, InverterData>() {
                    @Override
                    protected void visit(InverterData data) {
                        setResult(data);
                    }
                });
            }
        });
        return read[0];
    }

    @Test
    public void sessionDecodesSpotValuesAndDayArchive() {
        InverterData data = read(config("0000"), DataFlag.SpotACTotalPower, DataFlag.SpotDCPower, DataFlag.SpotACVoltage,
                DataFlag.EnergyProduction, DataFlag.TypeLabel, DataFlag.DayArchiveData);
        long now = time.toInstant().toEpochMilli();
        // Watts are divided by 1000 to compare in kW, with a tolerance of half a watt.
        assertEquals(inverter.acWatts(now) / 1000f, data.getTotalAcPower(), 0.0005f);
        // InverterStandIn's string number 2 is read back from `InverterData` index 1.
        assertEquals(inverter.dcWatts(now, 2) / 1000f, data.getDcPower(1), 0.0005f);
        // The phase voltage is compared as `phaseVolts(2)` divided by 100.
        assertEquals(inverter.phaseVolts(2) / 100.0, data.getAcVoltage(2), 0.001);
        // Meter energy in Wh is compared as kWh against the grid value.
        assertEquals(inverter.energyWh(now) / 1000.0, data.getGridPower(), 0.0005);
        assertEquals("SN: " + inverter.serial, data.getTypeLabel());
        assertEquals(InverterData.InverterModel.SB_5000TL, data.getInverterModel());
        // meter readings every 5 minutes from midnight to 12:30; each entry after the first holds
        // the meter and the power over the 5 minutes before it
        Map<Date, InverterData.MonthArchiveEntry> day = data.getDayArchive();
        // 12:30 is 750 minutes after midnight; 750 / 5 gives 150 entries.
        assertEquals(150, day.size());
        // 1800000 ms is 30 minutes, so `noon` is 12:00 on the pinned day.
        long noon = now - 1800000;
        InverterData.MonthArchiveEntry entry = day.get(new Date(noon));
        assertEquals(inverter.energyWh(noon) / 1000.0, entry.getEnergy(), 0.0005);
        // The energy of the 5 minutes before noon, multiplied by 12 (5 minutes × 12 = 1 hour),
        // gives that interval's average power in W.
        assertEquals((inverter.energyWh(noon) - inverter.energyWh(noon - 300000)) * 12, entry.getValue());
    }

    @Test
    public void dayArchiveAfterMoreThan127PacketsInOneSession() {
        // 130 spot requests and then the archive request, all in one session, so the archive is
        // read after more than 127 packets.
        DataFlag[] flags = new DataFlag[131];
        Arrays.fill(flags, DataFlag.SpotACTotalPower);
        flags[130] = DataFlag.DayArchiveData;
        assertEquals(150, read(config("0000"), flags).getDayArchive().size());
    }

    @Test
    public void installerPasswordAtUserLevelEndsInLoginFailed() {
        try {
            // `"1111"` sent at user level is refused, and the session ends in a `SolarException`
            // carrying the message key.
            read(config("1111"), DataFlag.SpotACTotalPower);
            fail();
        } catch (SolarException ex) {
            assertEquals("os_login_failed", ex.getMessage());
        }
    }

    @Test
    public void corruptedReplyIsCaughtByChecksum() {
        // Only the next data reply is corrupted; the session's first data read then fails its CRC
        // check.
        inverter.corruptNextDataReply();
        try {
            read(config("0000"), DataFlag.SpotACTotalPower);
            fail();
        } catch (ChecksumException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Invalid checksum"));
        }
    }
}
