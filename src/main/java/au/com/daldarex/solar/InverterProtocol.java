/*
 * Base class for inverter protocols. create picks a subclass from the brand in the connection's
 * config. Subclasses implement connect, disconnect, the daily, monthly and yearly fetches, and
 * command handling. The shared helpers write little-endian integers to the connection one byte at
 * a time and read little-endian values back out of a received byte array.
 */
package au.com.daldarex.solar;

import java.util.GregorianCalendar;

import au.com.daldarex.solar.InverterData.DataFlag;

abstract class InverterProtocol
{
	protected final AbstractConnection device;

	public InverterProtocol(final AbstractConnection device)
	{
		super();
		this.device = device;
	}

	/**
	 * Returns either a protocol or an IllegalStateException, never null: any brand other than SMA
	 * or GINLONG throws.
	 */
	static InverterProtocol create(final AbstractConnection device)
	{
		InverterProtocol protocol = null;

		if (device.getConfig().getBrand() == ConnectionConfig.Brand.SMA)
		{
			protocol = new InverterSession(device);
		}
		else
		{
			if (device.getConfig().getBrand() != ConnectionConfig.Brand.GINLONG)
			{
				throw new IllegalStateException("No Inverter manufacturer set.");
			}
			protocol = new GinlongInverter(device);
		}

		return protocol;
	}

	abstract void connect();

	/**
	 * Only the low 32 bits are sent, least significant byte first, so 0x01020304 goes out as 04 03
	 * 02 01.
	 */
	void writeLong(final long value)
	{
		// Shift each byte and write it out
		writeByte((byte) (value >> 0 & 0xff));
		writeByte((byte) (value >> 8 & 0xff));
		writeByte((byte) (value >> 16 & 0xff));
		writeByte((byte) (value >> 24 & 0xff));
	}

	void writeShort(final short value)
	{
		// Shift each byte and write it out
		writeByte((byte) (value >> 0 & 0xff));
		writeByte((byte) (value >> 8 & 0xff));
	}

	void writeByte(final byte value)
	{
		device.writeByte(value);
	}
	
	void writeBytes(final byte[] bytes)
	{
		device.writeBytes(bytes);
	}

	/**
	 * Each char is narrowed to its low byte. length must not exceed the array's length, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	void writeChars(final char[] bytes, final int length)
	{
		for (int i = 0; i < length; i++)
		{
			writeByte((byte) bytes[i]);
		}
	}

	abstract void disconnect();

	/**
	 * Reads the four bytes at start to start+3 as a little-endian unsigned value. Masking with
	 * 0xffL stops sign extension, so FF FF FF FF gives 4294967295 rather than -1.
	 */
	protected long readLong(final byte[] data, final int start)
	{
		long result = 0;
		for (int i = 0; i < 4; i++)
		{
			result = result + ((data[start + i] & 0xffL) << i * 8);
		}
		return result;
	}

	/**
	 * Reads two bytes as a little-endian value, and the cast back to short wraps it. So FF 7F
	 * gives 32767, while 00 80 gives -32768.
	 */
	protected short readShort(final byte[] data, final int start)
	{
		short result = 0;
		for (int i = 0; i < 2; i++)
		{
			result = (short) (result + ((data[start + i] & 0xff) << i * 8));
		}
		return result;
	}

	abstract void fetchDaily(GregorianCalendar periodEnd, GregorianCalendar year);

	abstract void fetchYearly(GregorianCalendar year, GregorianCalendar startYear);

	abstract void fetchMonthly(GregorianCalendar month, GregorianCalendar startMonth);

	abstract boolean handleCommand(DataFlag command, Object[] data);
}
