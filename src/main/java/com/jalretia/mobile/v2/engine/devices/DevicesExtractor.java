/*
 * Lists the locally tracked devices as a JSON array for an administrative requester. Each device
 * is completed with its online state and password flag, joined with its account, and shown only if
 * the requester may see that account. Admin requesters see every device; other requesters see only
 * devices of non-admin accounts in domains they administer. Devices whose account no longer exists
 * are skipped. Any exception discards the whole list and returns an empty array.
 */
package com.jalretia.mobile.v2.engine.devices;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.ZxDelegationSettings;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;

import java.util.Iterator;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Utils;

public class DevicesExtractor
{
  private final Provisioning mProvisioning;
  private final DeviceTracker mDeviceTracker;

  @Inject
  public DevicesExtractor(Provisioning provisioning, DeviceTracker deviceTracker){
    mProvisioning = provisioning;
    mDeviceTracker = deviceTracker;
  }

  public JSONArray getAllLocalDevices(ZxDelegationSettings settings,
                                      Account requester)
  {
    try
    {
      final JSONArray jDevices = new JSONArray();
      final Iterator<FullDeviceInfo> deviceIterator = mDeviceTracker.getAllDevices();
      while(deviceIterator.hasNext())
      {
        FullDeviceInfo it = deviceIterator.next();
        JSONObject jDevice = new JSONObject();
        Account account = mProvisioning.getAccountById(it.getAccountId());
        if(account == null)
        {
          continue;
        }
        // The domain-admin branch refuses devices of admin accounts even inside the requester's
        // own domain.
        if(requester.isIsAdminAccount()
           || (!account.isIsAdminAccount()
               && ZxAdminUtils.isUserDomainAdmin(requester, account.getDomainName(), settings)))
        {
          jDevice.put("accountName", account.getCn());
          jDevice.put("accountEmail", account.getName());
          jDevice.put("lastSeen", it.getLastSeen());
          jDevice.put("accountServer", account.getAttr(ProvisioningImp.A_zimbraMailHost));
        }
        else
        {
          continue;
        }
        jDevice.put("deviceId", it.getDeviceId());
        jDevice.put("deviceType", it.getDeviceType());
        jDevice.put("userAgent", it.getUserAgent());
        // firstSeen is written as epoch milliseconds, while lastSeen is written as the value
        // getLastSeen returns.
        jDevice.put("firstSeen", it.getFirstSeen().getTime());
        jDevice.put("protocolVersion", it.getEasVersion().toString());
        jDevice.put("status", it.getStatus());
        jDevice.put("hasMobilePassword", it.hasMobilePassword());
        jDevice.put("isOnline", it.isOnline());
        jDevices.put(jDevice);
      }

      return jDevices;
    }catch(Exception e)
    {
      ZELog.core.warn("GetAllDevices exception: " + Utils.exceptionToString(e));
      return new JSONArray();
    }
  }

}
