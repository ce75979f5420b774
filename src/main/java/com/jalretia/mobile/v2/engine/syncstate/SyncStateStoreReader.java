/*
 * Loads the sync states stored for a mailbox, device and folder. It returns either the most
 * recently modified state, the one matching a given SyncStateKey, or the raw stored Metadata. The
 * typed reads report a missing state with UnableToFindSyncState.
 */
package com.jalretia.mobile.v2.engine.syncstate;

import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.Map;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Metadata;

public interface SyncStateStoreReader
{
  SyncStateReadable readMostRecentSyncState(
    Mailbox mailbox, DeviceId deviceId, ItemId folderId
  )
    throws UnableToDecodeSyncState, UnableToFindSyncState;

  SyncStateReadable readSyncState(
    Mailbox mailbox,
    DeviceId deviceId,
    SyncStateKey syncKey,
    ItemId itemId
  )
  throws UnableToDecodeSyncState, UnableToFindSyncState;

  /**
   * Returns the undecoded container without choosing a state.
   */
  Metadata readRawSyncState(
    Mailbox mailbox,
    DeviceId deviceId,
    ItemId itemId
  )
  throws UnableToDecodeSyncState;

  Map<String, SyncStateReadable> readAllSyncStates(Mailbox mailbox, String deviceId);
}
