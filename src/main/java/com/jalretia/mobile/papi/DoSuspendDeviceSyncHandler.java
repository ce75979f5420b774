/*
 * Admin API handler, open to delegated admins, that suspends sync for a device by writing status
 * byte 2 through DeviceDbManager. The status goes to the optional deviceId in the mailbox of the
 * account named by accountName, and the account's cached authentication is then removed. An
 * unknown account gives an UnableToFindAccountError response. A ZimbraException raised inside the
 * try becomes an error response via encodeException. Otherwise an empty ok response is returned.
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
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoSuspendDeviceSyncHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private MailboxManager mMailboxManager;
  private final DeviceDbManager mDeviceDbManager;
  private CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;

  @Inject
  public DoSuspendDeviceSyncHandler(Provisioning provisioning, MailboxManager mailboxManager, DeviceDbManager deviceDbManager, CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mDeviceDbManager = deviceDbManager;
    mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      String accountName = context.getParameter("accountName");
      // Absent deviceId reaches setDeviceStatus as null.
      String deviceId = context.getParameter("deviceId", null);
      Account account = mProvisioning.getAccountByName(accountName);
      if (account == null)
      {
        return encodeError(new UnableToFindAccountError(accountName));
      }
      Mailbox mbox = mMailboxManager.getMailboxByAccount(account);
      // Written before the cache removal; if this throws, the cached authentication is left
      // untouched and the error is encoded.
      mDeviceDbManager.setDeviceStatus(mbox, deviceId, (byte) 2);
      // The cached authentication is removed for the whole account, not just for the suspended
      // device.
      mCacheAuthenticationMechanismFactory.removeCachedAuthentication(account);
      // Logged only after both steps succeed, with "null" in the text when no deviceId was given.
      ZELog.mobile.info("Suspending synchronization for device: " + deviceId);
    }
    catch (ZimbraException ex)
    {
      return encodeException(ex);
    }
    return resp.setOk();
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Returns true whatever the context holds.
    return true;
  }
}
