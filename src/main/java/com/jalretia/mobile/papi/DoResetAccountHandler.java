/*
 * Admin API handler that clears an account's mobile sync footprint. It looks up the account from
 * the accountName parameter and deletes each device the DeviceTracker lists under that account's
 * id. It then resets the account's sync states on its mailbox. A ZimbraException or SQLException
 * is written as text into the "response" field rather than thrown, and the reply is then left
 * without setOk.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.mobile.v2.engine.devices.FullDeviceInfo;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;

import java.sql.SQLException;
import java.util.Iterator;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class DoResetAccountHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final MailboxManager mMailboxManager;
  private final SyncStateStoreWriter mSyncStateWriter;
  private final DeviceTracker mDeviceTracker;

  @Inject
  public DoResetAccountHandler(
      Provisioning provisioning,
      MailboxManager mailboxManager,
      DeviceTracker deviceTracker,
      SyncStateStoreWriter syncStateWriter
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mDeviceTracker = deviceTracker;
    mSyncStateWriter = syncStateWriter;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      String accountName = context.getParameter("accountName");
      // A null account ends the call with an UnableToFindAccountError response before any device
      // or state is touched.
      Account account = mProvisioning.getAccountByName(accountName);
      if (account == null)
      {
        return encodeError(new UnableToFindAccountError(accountName));
      }
      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
      // Drop every tracked device that belongs to this account
      Iterator<FullDeviceInfo> iterator = mDeviceTracker.getAllDevices();
      while (iterator.hasNext())
      {
        DbDeviceInfo device = iterator.next();
        // Devices are matched by account id, not by the name the caller passed.
        if (device.getAccountId().equals(account.getId()))
        {
          mDeviceTracker.delete(device);
        }
      }
      // Runs only after the device deletions; if it throws, the devices already deleted stay
      // deleted and the reply carries the exception text.
      mSyncStateWriter.resetAccountState(mbox);
      resp.json().put("response", "Sync states reset successfully");
      resp.setOk();
    }
    catch (ZimbraException ex)
    {
      // The full exception text from Utils.exceptionToString goes into the body, and the response
      // is not marked ok.
      resp.json().put("response", "Zimbra exception: \n" + Utils.exceptionToString(ex));
    }
    catch (SQLException e)
    {
      resp.json().put("response", "Database exception: \n" + Utils.exceptionToString(e));
    }
    return resp;
  }
}
