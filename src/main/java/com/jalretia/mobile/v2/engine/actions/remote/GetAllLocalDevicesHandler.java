/*
 * Answers a request for the devices visible to an admin. It looks up the account named by
 * adminName and, for an account that is not a full admin, also loads the delegated-admin settings.
 * It then writes a header with ok true and the devices that DevicesExtractor returns for those
 * settings and that account. Every failure writes a header with ok false and an exception message,
 * then returns early, so each call writes exactly one header.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.ZxDelegationSettings;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.devices.DevicesExtractor;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.ZimbraException;

public class GetAllLocalDevicesHandler
{
  private final Provisioning       mProvisioning;

  private final DevicesExtractor mDevicesExtractor;

  @Inject
  public GetAllLocalDevicesHandler(
      final Provisioning provisioning,
      final DevicesExtractor devicesExtractor
  ) {
    mProvisioning = provisioning;
    mDevicesExtractor = devicesExtractor;
  }

  public void exec(ZELinkStream stream, JSONObject request) throws InvalidPacketError
  {
    JSONObject response = new JSONObject();

    String adminName = request.getString("adminName");
    Account admin;
    try
    {
      admin = mProvisioning.getAccountByName(adminName);
    }
    catch (NoSuchAccountException ex)
    {
      response.put("ok", false);
      response.put("exception", ex.getMessage());
      ZELog.mobile.warn(Utils.exceptionToString(ex));
      stream.writeHeader(response);
      return;
    }

    // A null account, rather than a thrown NoSuchAccountException, is reported with the
    // AuthenticationError message and is not logged.
    if (admin == null)
    {
      response.put("ok", false);
      response.put("exception", new AuthenticationError().getMessage());
      stream.writeHeader(response);
      return;
    }

    // Stays null for a full admin, so getAllLocalDevices receives null settings in that case.
    ZxDelegationSettings delegationSettings=null;
    if(!admin.isIsAdminAccount())
    {
      try
      {
        // A ZimbraException here stops the request before any devices are read.
        delegationSettings = ZxAdminUtils.getDelegatedAdminInfo(mProvisioning);
      }
      catch (ZimbraException ex)
      {
        response.put("ok", false);
        response.put("exception", ex.getMessage());
        ZELog.mobile.warn(Utils.exceptionToString(ex));
        stream.writeHeader(response);
        return;
      }
    }

    response.put("ok", true);
    response.put("devices", mDevicesExtractor.getAllLocalDevices(delegationSettings, admin));
    stream.writeHeader(response);
  }
}
