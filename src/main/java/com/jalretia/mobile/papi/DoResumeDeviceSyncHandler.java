/*
 * Admin API handler, open to delegated admins, that resumes sync for a device by writing status
 * byte 1 through DeviceDbManager. The status goes to the given deviceId in the mailbox of the
 * account named by accountName. deviceId is optional and reaches setDeviceStatus as null when
 * absent. An unknown account gives an UnableToFindAccountError response, and a ZimbraException
 * becomes an error response via encodeException. Otherwise an empty ok response is returned.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoResumeDeviceSyncHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final DeviceDbManager mDeviceDbManager;
  private MailboxManager mMailboxManager;

  @Inject
  public DoResumeDeviceSyncHandler(Provisioning provisioning, DeviceDbManager deviceDbManager, MailboxManager mailboxManager)
  {
    mProvisioning = provisioning;
    mDeviceDbManager = deviceDbManager;
    mMailboxManager = mailboxManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      String accountName = context.getParameter("accountName");
      String deviceId = context.getParameter("deviceId", null);
      Account account = mProvisioning.getAccountByName(accountName);
      if (account == null)
      {
        return encodeError(new UnableToFindAccountError(accountName));
      }
      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
      // The same call with byte 2 is what the suspend handler issues; only the status value
      // differs.
      mDeviceDbManager.setDeviceStatus(mbox, deviceId, (byte) 1);
      // Logged after the write, so a failed write leaves no info line.
      ZELog.mobile.info("Resuming synchronization for device: " + deviceId);
    }
    catch (ZimbraException ex)
    {
      return encodeException(ex);
    }
    resp.setOk();
    return resp;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Returns true whatever the context holds.
    return true;
  }
}
