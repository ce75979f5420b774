/*
 * Lists every service switch under its name, reporting whether it could start, whether it could
 * stop, and whether it is running. Each switch gets its own notification, so a refusal reason from
 * one switch never leaks into another. The reason is included only when the switch can neither
 * start nor is already running. The handler is marked to work with the module disabled and to
 * accept delegated admins.
 */
package com.jalretia.common.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SwitchConditionNotification;

public class GetServicesHandler extends ZEPAPIHandler
{
  public GetServicesHandler(ServiceSwitchProvider serviceSwitchProvider)
  {
    mServiceSwitchProvider = serviceSwitchProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();

    JSONObject services = new JSONObject();
    for(
        ServiceSwitch serviceSwitch : mServiceSwitchProvider.getSwitches()
    )
    {
      JSONObject json = new JSONObject();
      String switchName = serviceSwitch.name();
      // Created inside the loop so that each switch's reason is collected separately.
      SwitchConditionNotification conditionNotification = new SwitchConditionNotification();
      boolean couldStart = serviceSwitch.couldTurnOn(conditionNotification);
      boolean couldStop = serviceSwitch.couldTurnOff();
      boolean running = serviceSwitch.isOn();
      // For example, a running switch whose start conditions fail gets no reason, since it is
      // already on.
      if (!couldStart && !running)
      {
        json.put("could_not_start_because", conditionNotification.getNotificationMessage());
      }
      json.put("could_start", couldStart);
      json.put("could_stop", couldStop);
      json.put("running", running);
      services.put(switchName, json);
    }

    // "ok" is written directly into the JSON, and the services map is nested under
    // response.services.
    response.json().put("ok", true);
    response.json().put("response", new JSONObject().put("services", services));
    return response;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    // Returning false lets the service list be read even when the module is not enabled.
    return false;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Returns true for every context, so delegated admins can list services too.
    return true;
  }

  private final ServiceSwitchProvider mServiceSwitchProvider;
}
