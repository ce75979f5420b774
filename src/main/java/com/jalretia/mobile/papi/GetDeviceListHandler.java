/*
 * Lists the device ids of one account. After resolving the account by name, it walks every device
 * the tracker returns under a pass-all filter and keeps those whose account id matches and whose
 * device id contains no underscore. The ids are sent as "deviceIdList" inside "response", in the
 * order the tracker yields them.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceTracker;
import com.jalretia.mobile.v2.engine.devices.FullDeviceInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetDeviceListHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private DeviceTracker mDeviceTracker;

  @Inject
  public GetDeviceListHandler(
    Provisioning provisioning,
    DeviceTracker deviceTracker)
  {
    mProvisioning = provisioning;
    mDeviceTracker = deviceTracker;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      String accountName = context.getParameter("accountName");
      Account account = mProvisioning.getAccountByName(accountName);

      if (account == null)
      {
        return encodeError(new UnableToFindAccountError(accountName));
      }

      // Every tracked device of every account is read here, so the cost grows with the total
      // device count and not with this account's.
      Iterator<FullDeviceInfo> listInfo = mDeviceTracker.getAllDevices(new FilterPassAll());
      List<String> deviceIds = new LinkedList<>();
      while(listInfo.hasNext()) {
        DbDeviceInfo device = listInfo.next();
        // An id containing "_" is dropped, so "abc_1" is skipped while "abc1" is kept.
        if (device.getAccountId().equals(account.getId()) &&
          !device.getDeviceId().contains("_"))
        {
          deviceIds.add(device.getDeviceId());
        }
      }

      resp.json().put("response", new JSONObject().put("deviceIdList", deviceIds));
      return resp.setOk();
    } catch (ZimbraException ex) {
      return encodeException(ex);
    }
  }

  @Override
  public boolean needsModuleEnabled() {
    return false;
  }
}
