/*
 * Persists a sync state when the action runs. The constructor only captures the store writer,
 * mailbox, device id and state. execute passes the last three to the store writer and ignores the
 * AsWriter and Encoder it receives, so it adds nothing to the response. toString serves logging.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Mailbox;

public class WriteSyncStateAction implements Action
{
  private final SyncStateStoreWriter mSyncStateStoreWriter;
  private final Mailbox              mMailbox;
  private final DeviceId             mDeviceId;
  private final SyncStateWritable    mSyncState;

  public WriteSyncStateAction(
      SyncStateStoreWriter syncStateStoreWriter,
      Mailbox mailbox,
      DeviceId deviceId,
      SyncStateWritable syncState
  )
  {
    mSyncStateStoreWriter = syncStateStoreWriter;
    mMailbox              = mailbox;
    mDeviceId             = deviceId;
    mSyncState            = syncState;
  }

  @Override
  public String toString()
  {
    // Reads the account name through the mailbox, so this needs a mailbox with an account; the
    // sync state itself is left out of the text.
    return new StringBuilder()
        .append("WriteSyncStateAction {\n")
        .append(" account ").append(mMailbox.getAccount().getName()).append("\n")
        .append(" deviceId ").append(mDeviceId.getCompleteDeviceId()).append("\n")
        .append('}')
        .toString();
  }

  @Override
  public void execute( AsWriter writer, Encoder encoder )
      throws Exception
  {
    mSyncStateStoreWriter.writeSyncState(mMailbox, mDeviceId, mSyncState);
  }
}
