/*
 * Common view of cached daily records: their day, their last pvo update time and a source-bitmask
 * test.
 */
package au.com.daldarex.solar.android.entities;

import java.util.Date;

public interface PVOutputCache
{
	public Date getCacheDate();

	public Date getPvoUpdatedDate();
	
	public boolean isDataSource(DataSource source);
}
