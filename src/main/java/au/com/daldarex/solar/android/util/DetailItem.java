/*
 * Holds a title and value that never change after construction; nothing is checked, so either may
 * be null.
 */
package au.com.daldarex.solar.android.util;

/**
 * One row of a details list: a title and its value, as shown by ListDetailAdapter.
 */
public class DetailItem
{
	private final String title;
	private final String value;
	
	public DetailItem(String title, String value)
	{
		this.title = title;
		this.value = value;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getValue()
	{
		return value;
	}
}
