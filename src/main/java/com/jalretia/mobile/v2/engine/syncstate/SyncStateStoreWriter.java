/*
 * Persists a writable sync state and deletes stored states, either for one device or for a whole
 * mailbox.
 */
package com.jalretia.mobile.v2.engine.syncstate;

import com.jalretia.lib.Error.UnableToDecodeSyncState;

import java.sql.SQLException;

import org.openzal.zal.Mailbox;

public interface SyncStateStoreWriter
{
  void writeSyncState( Mailbox rawMbox, DeviceId deviceId, SyncStateWritable syncStateWritable ) throws UnableToDecodeSyncState;

  void resetDeviceState(Mailbox mailbox, DeviceId deviceId) throws SQLException;

  void resetAccountState(Mailbox mailbox) throws SQLException;
}
