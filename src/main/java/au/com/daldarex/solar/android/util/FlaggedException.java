/*
 * Exception type carrying a process-wide static enabled switch, true by default; this class only
 * stores and reports the switch.
 */
package au.com.daldarex.solar.android.util;

public class FlaggedException extends com.workplacesystems.utilsj.UtilsjException
{
	private static boolean enabled = true;
	public FlaggedException(Exception cause)
	{
		super(cause);
	}

	public FlaggedException(String message)
	{
		super(message);
	}
	
	public static void setEnabled(boolean enabled)
	{
		FlaggedException.enabled = enabled;
	}
	
	public static boolean getEnabled()
	{
		return enabled;
	}
}
