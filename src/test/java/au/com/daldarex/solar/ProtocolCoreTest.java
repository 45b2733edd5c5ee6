/*
 * Checks four rules of the protocol core directly, without a session against InverterStandIn: the
 * CRC, the framing, the derived AC total, and the archive window check. `MemoryConnection` is an
 * `AbstractConnection` that sends into a byte buffer, so a frame the session writes can be taken
 * apart byte by byte. The other two tests work on an `InverterData` and on a `MemoryConnection`
 * directly.
 */
package au.com.daldarex.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Rules of the protocol core that the session tests against the inverter stand-in do not reach:
 * the CRC itself, the framing of what the session sends, the archive window check and the derived AC total.
 */
public class ProtocolCoreTest {

    /** A transport whose output is kept in memory. */
    static class MemoryConnection extends AbstractConnection {
        /**
         * Collects every byte the session writes, in order.
         */
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        public MemoryConnection(ConnectionConfig settings) {
            super(settings);
            // Points the connection's output at the buffer, so sends need no device.
            setOutput(sent);
        }

        @Override
        protected void open() throws IOException {
        }

        @Override
        protected void close2() throws IOException {
        }

        @Override
        protected boolean isOpen() {
            return false;
        }
    }

    @Test
    public void crcMatchesTheX25CheckValue() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x906E is the CRC-16/X-25 check value for the ASCII text "123456789"; the cast matches
        // the `short` that `crc16` returns.
        assertEquals((short) 0x906E, Crc16.crc16(check, 0, check.length));
    }

    @Test
    public void sessionFrameIsLengthHeaderCheckedEscapedAndCrcProtected() {
        ConnectionConfig config = new ConnectionConfig();
        config.setAddress("00:80:25:00:00:01");
        MemoryConnection connection = new MemoryConnection(config);
        // Logging off needs no reply, so the frame can be captured with nothing at the other end.
        new InverterSession(connection).disconnect(); // sends the log-off frame

        byte[] frame = connection.sent.toByteArray();
        assertEquals(0x7E, frame[0] & 0xFF);
        // Bytes 1 and 2 hold the length of the whole frame as sent, escapes included, low byte
        // first; for example, 3A 00 stands for 58 bytes.
        assertEquals(frame.length, (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8);
        // Byte 3 checks the header: it is the XOR of bytes 0 to 2.
        assertEquals(frame[0] ^ frame[1] ^ frame[2], frame[3]);
        // A second 0x7E opens the escaped part, which runs from byte 19 up to the closing mark.
        assertEquals(0x7E, frame[18] & 0xFF);
        assertEquals(0x7E, frame[frame.length - 1] & 0xFF);

        // Undo the escaping between the two frame marks; no raw mark may be left inside.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 19; i < frame.length - 1; i++) {
            assertNotEquals("unescaped frame mark at " + i, 0x7E, frame[i] & 0xFF);
            // 0x7D escapes the following byte, which is XORed with 0x20: 7D 5E gives 7E, and 7D 5D
            // gives 7D. The `++i` consumes the escaped byte.
            plain.write(frame[i] == 0x7D ? frame[++i] ^ 0x20 : frame[i]);
        }
        byte[] body = plain.toByteArray();
        // After unescaping, byte 14 is 0x7D, so this frame must have carried it escaped; this
        // proves escaping is exercised.
        assertEquals("the 0x7D word of the command header", 0x7D, body[14]);
        // The CRC covers the whole unescaped body except its last two bytes, and is stored low
        // byte first.
        short crc = Crc16.crc16(body, 0, body.length - 2);
        assertEquals(crc & 0xFF, body[body.length - 2] & 0xFF);
        assertEquals((crc >> 8) & 0xFF, body[body.length - 1] & 0xFF);
    }

    @Test
    public void derivedTotalAcPowerSumsEveryPhaseButKeepsAReportedTotal() {
        InverterData data = new InverterData(new ConnectionConfig(), null, (byte) 0);
        data.addFlag(InverterData.DataFlag.SpotACPower);
        data.addFlag(InverterData.DataFlag.SpotACTotalPower);
        data.setAcPower(1000, 0);
        data.setAcPower(1100, 1);
        data.setAcPower(1200, 2);
        // With no total reported, the total is 1000 + 1100 + 1200 W = 3300 W, returned as 3.3 kW.
        assertEquals(3.3f, data.getTotalAcPower(), 0.0005f);
        data.setTotalAcPower(3000);
        data.setAcPower(1300, 2);
        // Once a total of 3000 W has been set, changing phase 2 leaves it at 3.0 kW instead of the
        // new sum of 3.4 kW.
        assertEquals(3.0f, data.getTotalAcPower(), 0.0005f);
    }

    @Test
    public void archiveWindowsMustRunForwards() {
        MemoryConnection connection = new MemoryConnection(new ConnectionConfig());
        try {
            connection.archiveDays(); // archiveDays defaults to 0: start equals end
            fail("an empty day window was accepted");
        } catch (IllegalStateException expected) {
        }
        // `Calendar` months count from 0, so 5 is the sixth month; ending on day 1 after starting
        // on day 2 makes the window run backwards.
        GregorianCalendar later = new GregorianCalendar(2020, 5, 2);
        try {
            connection.archiveMonthRange(later, new GregorianCalendar(2020, 5, 1));
            fail("a backwards month window was accepted");
        } catch (IllegalStateException expected) {
        }
    }
}
