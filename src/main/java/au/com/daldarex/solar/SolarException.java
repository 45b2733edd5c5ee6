package au.com.daldarex.solar;

/**
 * A Solar runtime exception.
 */
public class SolarException extends RuntimeException
{
	/**
	 * Constructs a new instance with a message.
	 * @param message the detail message.
	 */
	public SolarException(final String message)
	{
		// Unchecked, so methods that throw it need not declare it and callers are not forced to
		// catch it.
		super(message);
	}
}
