/*
 * Hands out dense indexes 0, 1, 2 and so on to int ids in first-seen order, under one lock, and
 * never removes entries. Example: 42 gets 0, then 7 gets 1, then 42 again gets 0.
 */
package au.com.daldarex.solar.android.util;

import java.util.HashMap;
import java.util.Map;

public class IdIndexer
{
	private static final Object LOCK = new Object();
	private static final Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();
	private static int nextIndex = 0;
	
	public static int indexFor(int id)
	{
		synchronized (LOCK)
		{
			if (idMap.containsKey(id) != true)
			{
				idMap.put(id, nextIndex++);
			}
			
			return idMap.get(id);
		}
	}
}
