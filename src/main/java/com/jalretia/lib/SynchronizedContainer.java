/*
 * A container whose backing map is a synchronized HashMap and whose bulk reads return copies taken
 * while holding the map's own lock. getPrivateMap, keySet and iterator all snapshot under that
 * lock, so callers can iterate freely while other threads modify the container; later changes are
 * not reflected in a snapshot.
 */
package com.jalretia.lib;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SynchronizedContainer extends ContainerImpl
{
	public SynchronizedContainer()
	{
		super(Collections.synchronizedMap(new HashMap<String, Object>()));
	}

	@Override
	public Map<String, Object> getPrivateMap()
	{
        HashMap<String, Object> newMap = new HashMap<String, Object>();
        // A synchronizedMap has to be locked by hand while it is copied or iterated; without this,
        // concurrent writes could break putAll.
        synchronized (mContainerMap)
        {
            newMap.putAll(mContainerMap);
        }
		return newMap;
	}

    @Override
	public Set<String> keySet()
	{
		synchronized (mContainerMap)
		{
			return new HashSet<String>(super.keySet());
		}
	}

	@Override
	public Iterator<Map.Entry<String, Object>> iterator()
	{
		synchronized (mContainerMap)
		{
			return new HashMap<String, Object>(mContainerMap).entrySet().iterator();
		}
	}
}
