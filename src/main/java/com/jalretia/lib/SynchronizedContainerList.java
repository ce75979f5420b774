/*
 * Iterates over a copy of the list, so adding or removing items while iterating does not affect an
 * iterator already handed out.
 */
package com.jalretia.lib;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class SynchronizedContainerList<T>
	extends ContainerListImpl<T>
{
	public Iterator<T> iterator()
	{
		return new ArrayList<T>(mList).iterator();
	}
}
