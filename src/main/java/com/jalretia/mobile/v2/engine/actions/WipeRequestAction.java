/*
 * Sends a remote-wipe command to the device only after re-reading the device's stored record.
 * execute finds the mailbox from the context account and reads the device rows for that mailbox
 * and device id. It encodes a WipeDeviceRequestEvent into the writer only when exactly one row
 * exists and its status is 3. In every other case it throws, so nothing is written.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.WipeDeviceRequestEvent;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;

import java.util.List;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;

public class WipeRequestAction implements Action
{
  private final MailboxManager      mMailboxManager;
  private final DeviceDbManager     mDeviceDbManager;
  /**
   * Per-request context supplied through Guice assisted injection; it provides both the account
   * and the device id used in the lookup.
   */
  private final Context             mContext;

  @Inject
  public WipeRequestAction(
        MailboxManager mailboxManager
      , DeviceDbManager deviceDbManager
      , @Assisted Context context
  )
  {
    mMailboxManager  = mailboxManager;
    mDeviceDbManager = deviceDbManager;
    mContext         = context;
  }

  @Override
  public void execute( AsWriter writer, Encoder encoder )
      throws Exception
  {
    Mailbox mailbox = mMailboxManager.getMailboxByAccount(mContext.getAccount());
    List<DbDeviceInfo> info = mDeviceDbManager.readDevicesInfo(mailbox, mContext.getDeviceId());
    // Zero rows and several rows for the same device id both fail the check, so an ambiguous
    // lookup never leads to a wipe.
    if (info.size() == 1)
    {
      DbDeviceInfo deviceInfo = info.get(0);
      // the wipe request is sent only if the stored device status still asks for it
      if (deviceInfo.getStatus() == 3)
      {
        new WipeDeviceRequestEvent().encode(writer, encoder);
        ZELog.mobile.warn("Remote wipe request sent");
      }
      else
      {
        throw new RuntimeException("Double check for wipe request failed, wipe request NOT sent");
      }
    }
    else
    {
      // This branch and the status branch throw the same message, so a log entry cannot tell a
      // wrong status from a missing or duplicated device record.
      throw new RuntimeException("Double check for wipe request failed, wipe request NOT sent");
    }
  }
}
