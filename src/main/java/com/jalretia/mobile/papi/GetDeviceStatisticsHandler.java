/*
 * Returns a statistics snapshot for one device of one account hosted on this server. handle
 * resolves the account, rejects accounts on another server and asks the device tracker for the
 * device's statistics. It then copies them, together with the account's name, email and mail host,
 * into one JSON object set as the response. Delegated admins may call it.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AccountOnAnotherServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.v2.engine.devices.DeviceStatistics;
import com.jalretia.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.exceptions.NoSuchAccountException;

public class GetDeviceStatisticsHandler extends ZEPAPIHandler
{

  private final Provisioning mProvisioning;
  private final DeviceTracker mDeviceTracker;

  @Inject
  public GetDeviceStatisticsHandler(
      Provisioning provisioning,
      DeviceTracker deviceTracker)
  {
    mProvisioning = provisioning;
    mDeviceTracker = deviceTracker;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();

    String accountName = context.getParameter("accountName");

    Account account;
    // A missing account can show up either as NoSuchAccountException or as a null result, and both
    // produce the same error type.
    try {
      account = mProvisioning.getAccountByName(accountName);
    }
    catch (NoSuchAccountException e) {
      return encodeException(e);
    }

    if(account == null)
      return encodeException(new NoSuchAccountException(accountName));

    // An account hosted elsewhere gets AccountOnAnotherServerError carrying that account's server
    // hostname, and no local statistics are read.
    if(!mProvisioning.onLocalServer(account))
      return encodeException(new AccountOnAnotherServerError(account.getServerHostname()));

    DeviceId deviceId = new DeviceId(context.getParameter("deviceId"));

    DeviceStatistics deviceStatistics = mDeviceTracker.getDeviceStatistics(account, deviceId);
    JSONObject jDevice = new JSONObject();

    // accountName is the account's cn, while accountEmail is the name used for the lookup above.
    jDevice.put("accountName",account.getCn());
    jDevice.put("accountEmail",account.getName());
    jDevice.put("lastSeen",deviceStatistics.getLastSeen());
    jDevice.put("accountServer",account.getAttr(ProvisioningImp.A_zimbraMailHost));
    jDevice.put("deviceId",deviceStatistics.getDeviceId());
    jDevice.put("deviceType",deviceStatistics.getDeviceType());
    jDevice.put("userAgent",deviceStatistics.getUserAgent());
    // firstSeen is sent as the getTime() value of the stored object, while lastSeen is passed on
    // exactly as returned.
    jDevice.put("firstSeen",deviceStatistics.getFirstSeen().getTime());
    jDevice.put("protocolVersion",deviceStatistics.getEasVersion().toString());
    jDevice.put("status",deviceStatistics.getStatus());
    jDevice.put("hasMobilePassword",deviceStatistics.hasMobilePassword());
    jDevice.put("isOnline",deviceStatistics.isOnline());
    jDevice.put("numBadItems",deviceStatistics.getNumBadItems());
    jDevice.put("numEmails",deviceStatistics.getNumEmails());
    jDevice.put("numEvents",deviceStatistics.getNumEvents());
    jDevice.put("numContacts",deviceStatistics.getNumContacts());
    jDevice.put("numTasks",deviceStatistics.getNumTasks());
    jDevice.put("numRemoteFolders",deviceStatistics.getNumRemoteFolders());
    jDevice.put("lastPingTimeout",deviceStatistics.getLastPingTimeout());

    response.setOk().setResponse(jDevice);
    return response;
  }

  /**
   * Returns true for every context, so the answer never depends on the request.
   */
  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    return true;
  }
}
