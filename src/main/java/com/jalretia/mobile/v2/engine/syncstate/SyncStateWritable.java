/*
 * Mutable sync state that adds setters for items, bad items, sequence, time window, supported
 * fields and the partial-sync flag to the read-only view. It may keep the readable state it was
 * derived from; SyncStateReadableImpl passes that original only above revision 0.
 */
package com.jalretia.mobile.v2.engine.syncstate;

import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.engine.ItemId;

/**
 * RW access to a sync state
 *
 */
public interface SyncStateWritable extends SyncStateReadable
{
  boolean hasOriginal();

  SyncStateKey originalKey();

  SyncStateReadable getOriginalState();

  void addItem(ItemId key, int flags, long modSequence);

  void removeItem(ItemId key);

  void addBadItem(ItemId key);

  boolean resetBadItems(String lastJalretiaCommit);

  void setSequence(int sequence);

  SyncStateWritable setTimeWindow(long timeWindow);

  void setSupportedSync(SupportedSync supportedSync);

  void setIsPartiallySynchronized(boolean isPartiallySynchronized);
}
