/*
 * Handles a device's acknowledgement of a remote wipe. On a Success status it updates the device's
 * stored status in the mailbox, removes the account's cached authentication and logs a warning.
 * Any other status is only logged as an error. In both cases a wipe response event is encoded.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.WipeDeviceResponseEvent;
import com.jalretia.mobile.v2.engine.authentication.CacheAuthenticationMechanismFactory;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;

public class WipeAcknowledgedAction implements Action
{

  private final MailboxManager              mMailboxManager;
  private final DeviceDbManager             mDeviceDbManager;
  private final CacheAuthenticationMechanismFactory mCacheAuthentication;
  private final ProvisionCommand.WipeStatus mStatus;
  private final Context                     mContext;

  @Inject
  public WipeAcknowledgedAction(
      final MailboxManager mailboxManager,
      final DeviceDbManager deviceDbManager,
      final CacheAuthenticationMechanismFactory cacheAuthentication,
      @Assisted ProvisionCommand.WipeStatus status,
      @Assisted Context context
  )
  {
    mMailboxManager = mailboxManager;
    mDeviceDbManager = deviceDbManager;
    mCacheAuthentication = cacheAuthentication;
    mStatus = status;
    mContext = context;
  }

  @Override
  public void execute(AsWriter doc, Encoder encoder) throws Exception
  {
    final Mailbox mailbox = mMailboxManager.getMailboxByAccount(
        mContext.getAccount()
    );
    // mStatus must not be null, since equals is called on it.
    if (mStatus.equals(ProvisionCommand.WipeStatus.Success))
    {
      mDeviceDbManager.setDeviceStatus(mailbox, mContext.getDeviceId(), (byte) 4);
      // Runs after the status update. If setDeviceStatus throws, the cached authentication is left
      // in place and no response event is encoded.
      mCacheAuthentication.removeCachedAuthentication(mContext.getAccount());
      ZELog.mobile.warn("Device reported that remote wipe has succeeded");
    }
    else
    {
      ZELog.mobile.err("Device reported that remote wipe has failed");
    }
    // Encoded regardless of the reported status, so the device gets the same response for success
    // and failure.
    new WipeDeviceResponseEvent().encode(doc, encoder);
  }
}
