/*
 * Reports whether the switch returned by getActiveSyncSwitch is on, sent as "isRegistered" inside
 * "response". Any exception while reading the switch becomes an encoded error response.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.services.MobileModuleSwitches;

public class GetIsHandleRegisteredHandler extends ZEPAPIHandler
{
  private MobileModuleSwitches mMobileModuleSwitches;

  @Inject
  public GetIsHandleRegisteredHandler(
    MobileModuleSwitches mobileModuleSwitches
  )
  {
    mMobileModuleSwitches = mobileModuleSwitches;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      JSONObject response = new JSONObject();

      // The switch is read on each request, so a change to it shows in the next answer.
      boolean isHandlerRegistered = mMobileModuleSwitches.getActiveSyncSwitch().isOn();

      response.put("isRegistered", isHandlerRegistered);
      resp.json().put("response", response);

      return resp.setOk();
    }
    catch( Exception ex )
    {
      return encodeException(ex);
    }
  }
  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
