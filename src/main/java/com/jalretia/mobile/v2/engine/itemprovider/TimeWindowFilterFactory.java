/*
 * Creates a TimeWindowFilter bound to the given sync state, as PingFilterFactory uses it.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

public interface TimeWindowFilterFactory
{
  public TimeWindowFilter create(SyncStateReadable syncState);
}
