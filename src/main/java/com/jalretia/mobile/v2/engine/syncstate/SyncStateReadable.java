/*
 * Read-only view of one folder's sync state for a device, covering its key, tracked item statuses,
 * bad items, folder type, sequence, time window and supported fields. Changed copies are derived
 * from it rather than made by mutation: createWritableSyncState gives a state for edits and
 * createWithTimeWindow gives one with a different window.
 */
package com.jalretia.mobile.v2.engine.syncstate;

import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.Map;
import java.util.Set;

import org.openzal.zal.ItemStatus;
import org.openzal.zal.lib.Clock;

/**
 * RO access to a sync state
 *
 */
public interface SyncStateReadable
{
  SyncStateKey key();

  SyncStateWritable createWritableSyncState(Clock clock);

  boolean hasItem(ItemId key);

  byte getFolderType();

  /**
   * SyncStateReadableImpl throws when the key is absent, so check hasItem first.
   */
  ItemStatus getItem(ItemId key);

  boolean isBadItem(ItemId key);

  boolean itemsHasChanged(SyncStateReadable with);

  Map<ItemId, ItemStatus> getItems();

  Set<ItemId> getBadItems();

  int getSequence();

  ItemId getFolderId();

  long getLastModification();

  long getTimeWindow();

  boolean firstOptmizedQuery();

  SyncStateReadable createWithTimeWindow(long timeWindow);

  boolean isGhosted(SupportedSync.SupportedCalendar field);

  boolean isGhosted(SupportedSync.SupportedContact field);

  SupportedSync getSupported();

  boolean isPartiallySynchronized();

  String getLastJalretiaCommit();
}
