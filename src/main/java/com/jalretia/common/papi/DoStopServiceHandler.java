/*
 * Handles a request to stop a named service switch. The first switch whose name equals
 * service_name is turned off and then checked. Unlike the start and restart handlers, errors are
 * encoded into the response instead of thrown. A switch that is still on yields
 * ServiceCannotStoppedByUserError, and an unknown name yields ServiceNotFoundError.
 */
package com.jalretia.common.papi;

import com.jalretia.lib.Error.ServiceCannotStoppedByUserError;
import com.jalretia.lib.Error.ServiceNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;

public class DoStopServiceHandler extends ZEPAPIHandler
{
  public DoStopServiceHandler(ServiceSwitchProvider serviceSwitchProvider)
  {
    mServiceSwitchProvider = serviceSwitchProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();
    String name = context.getParameter("service_name", "");
    for(
        ServiceSwitch serviceSwitch : mServiceSwitchProvider.getSwitches()
    )
    {
      if (serviceSwitch.name().equals(name))
      {
        serviceSwitch.turnOff();
        // A switch that is still on after turnOff is reported as one the user cannot stop, not as
        // a failure.
        if (serviceSwitch.isOn())
        {
          encodeError(response, new ServiceCannotStoppedByUserError());
        }
        else
        {
          response.json().put("response", new JSONObject().put("message", "service stopped"));
          response.setOk();
        }
        // Returns after the first name match; later switches with the same name are not touched.
        return response;
      }
    }

    // Reached only when no switch name matched, including when the parameter was missing.
    encodeError(response, new ServiceNotFoundError());

    return response;
  }

  private final ServiceSwitchProvider mServiceSwitchProvider;
}
