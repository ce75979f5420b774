/*
 * Declares every action one collection sync can produce. An implementation holds a single sync
 * state, so callers pass only per-item data such as item ids, server ids and parsed command data.
 * Item changes, adds, fetches and deletes, sync-key encoding, state persistence and a ChangesProbe
 * for local changes all come from one instance, so they share the same state.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.assembler.ChangesProbe;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ActionAggregator;

import org.jetbrains.annotations.Nullable;

public interface ActionFactoryWithSyncState
{
  Action    StoreRemoteInformation();
  Action    ClearRemoteInformation();
  Action    createCollectionSyncAction();
  Action    createChangeMailAction(ItemId itemId, MailCommandData mailCommandData);
  Action    createWriteSyncStateAction();
  ChangesProbe createChangesProbe();
  /**
   * Reports the sync state's current key.
   */
  Action    createEncodeUpdatedSyncStateAction();
  /**
   * Reports the original key when the state still keeps one, and otherwise falls back to the
   * current key.
   */
  Action    createEncodeOldSyncStateAction();
  Action    createFetch(String serverId);
  Action    createDeleteItem(String itemId, boolean moveToTrash);

  Action createChangeContactAction(ItemId clientId, ContactCommandData contactCommandData);
  Action createAddContactAction(String clientId, ContactCommandData contactCommandData);
  /**
   * A null value lets the implementation choose the window size itself.
   */
  Action createWindowSizeCounterNotifier(@Nullable Integer value);
  Action createChangeCalendarAction(ItemId itemId, CalendarCommandData calendarCommandData);
  Action createChangeTaskAction(ItemId itemId, TaskCommandData calendarCommandData);
  Action createAddCalendarAction(String clientId, CalendarCommandData calendarCommandData);
  Action createAddTaskAction(String clientId, TaskCommandData calendarCommandData);
  /**
   * Returns the action that stands for the collection's whole batch of work, built from the given
   * aggregator.
   */
  Action createCollectionSyncPointOfFailure(SyncCollection collection, ActionAggregator actionAggregator);
  Action createClearPendingChangesAction();
}
