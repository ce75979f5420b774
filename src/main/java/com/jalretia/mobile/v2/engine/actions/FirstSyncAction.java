/*
 * Prepares a device for a first sync. It sets the device's status in the device database to byte
 * value 1, then resets that device's stored sync state in the mailbox through the sync state
 * writer. Both calls use the device id from the request context, wrapped in DeviceId for the
 * writer, and nothing is written to the response.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;

import org.openzal.zal.Mailbox;

public class FirstSyncAction implements Action
{
  private final Context            mContext;
  private final Mailbox            mMailbox;
  private final DeviceDbManager   mDeviceDbManager;
  private final SyncStateStoreWriter mWriter;

  /**
   * Context and Mailbox come per request through assisted injection; the database manager and
   * state writer come from the injector.
   */
  @Inject
  public FirstSyncAction(
    @Assisted Context context,
    @Assisted Mailbox mailbox,
    DeviceDbManager deviceDbManager,
    SyncStateStoreWriter writer
    )
  {
    mContext = context;
    mMailbox = mailbox;
    mDeviceDbManager = deviceDbManager;
    mWriter = writer;
  }

  @Override
  public void execute(
    AsWriter writer, Encoder encoder
  )
    throws Exception
  {
    mDeviceDbManager.setDeviceStatus(mMailbox, mContext.getDeviceId(), (byte) 1);
    mWriter.resetDeviceState(mMailbox, new DeviceId(mContext.getDeviceId()));
  }
}
