package au.com.daldarex.solar;

/**
 * The UnitConverter class provides static utility methods for scaling
 * inverter power units.
 * 
 */
public class UnitConverter
{
	/**
	 * Converts watts to kW.
	 * 
	 * @param watts
	 *            the number of watts.
	 * @return the number of kW.
	 */
	public static double toKilowatts(final long watts)
	{
		// 2500 W gives 2.5 kW.
		return watts / 1000.0;
	}

	public static float toKilowattsFloat(final long watts)
	{
		return watts / 1000.0f;
	}
	
	public static double toKilowattsPrecise(final long watts)
	{
		return watts / 1000.0f;
	}
	
	/**
	 * Converts a value given in hundredths to whole units.
	 * @param value the value in hundredths.
	 * @return the value divided by 100.
	 */
	public static double toPercent(final long value)
	{
		// Divides in float, so large values lose precision. For example, 12345 gives about 123.45.
		return value / 100f;
	}

	public static double toPercentPrecise(final long value)
	{
		return value / 100f;
	}

	public static float toPercentFloat(final long value)
	{
		return value / 100.0f;
	}

	/**
	 * Converts hundredths of a volt to volts.
	 */
	public static double toVolts(final long value)
	{
		return value / 100.0;
	}

	/**
	 * Converts milliamps to amps.
	 */
	public static double toAmps(final long value)
	{
		return value / 1000.0;
	}

	/**
	 * Converts hundredths of a hertz to hertz.
	 */
	public static double toHertz(final long value)
	{
		return value / 100.0;
	}
}
