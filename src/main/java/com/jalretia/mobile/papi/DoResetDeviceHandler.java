/*
 * Admin API handler that resets stored sync state for a device of an account, then drops the
 * account's cached authentication. The account comes from accountName and the device from
 * deviceId, and the id is wrapped in a DeviceId for the SyncStateStoreWriter. SQLException and
 * ZimbraException are logged at debug level and returned as text in the "response" field, leaving
 * the response not marked ok.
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
import com.jalretia.mobile.v2.engine.authentication.CacheAuthenticationMechanismFactory;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;

import java.sql.SQLException;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class DoResetDeviceHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final MailboxManager mMailboxManager;
  private final SyncStateStoreWriter mWriter;
  private final CacheAuthenticationMechanismFactory mCacheFactory;

  @Inject
  public DoResetDeviceHandler(
      Provisioning provisioning,
      MailboxManager mailboxManager,
      SyncStateStoreWriter writer,
      CacheAuthenticationMechanismFactory cacheFactory
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mWriter = writer;
    mCacheFactory = cacheFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      String accountName = context.getParameter("accountName");
      String deviceId = context.getParameter("deviceId");
      // The lookup runs before the "all" check, but its null result is only tested afterwards, so
      // an unknown account still ends in an UnableToFindAccountError response.
      Account account = mProvisioning.getAccountByName(accountName);
      // "all" is passed on as a null device id
      if (deviceId != null && deviceId.equalsIgnoreCase("all"))
      {
        deviceId = null;
      }
      if (account == null)
      {
        return encodeError(new UnableToFindAccountError(accountName));
      }
      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
      // A DeviceId built from null is handed to the writer when the caller asked for "all".
      mWriter.resetDeviceState(mbox, new DeviceId(deviceId));
      // Cleared only after the reset succeeded; if resetDeviceState throws, the cached
      // authentication stays in place.
      mCacheFactory.removeCachedAuthentication(account);
      resp.json().put("response", "States resetted.");
      resp.setOk();
    }
    catch (SQLException ex)
    {
      // The exception goes both to the debug log and, below, into the response body.
      ZELog.mobile.debug(Utils.exceptionToString(ex));
      resp.json().put("response", "Database error: \n" + Utils.exceptionToString(ex));
    }
    catch (ZimbraException ex)
    {
      ZELog.mobile.debug(Utils.exceptionToString(ex));
      resp.json().put("response", "Internal server error: \n" + Utils.exceptionToString(ex));
    }
    return resp;
  }
}
