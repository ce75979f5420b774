/*
 * Handles a request to restart a named service switch. It finds the first switch whose name equals
 * service_name, turns it off and then on, and reports success only if the switch is on afterwards.
 * A start failure gets text from ServiceFailureNotificationBuilder attached and is rethrown. When
 * no switch matches, ServiceNotFoundError is raised. A switch that stays off raises
 * ServiceConditionsNotMetError carrying the reason its conditions wrote into the shared
 * notification.
 */
package com.jalretia.common.papi;

import com.jalretia.lib.Error.ServiceConditionsNotMetError;
import com.jalretia.lib.Error.ServiceNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceFailureNotificationBuilder;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.switches.SwitchConditionNotification;

public class DoRestartServiceHandler extends ZEPAPIHandler
{
  public DoRestartServiceHandler(ServiceSwitchProvider serviceSwitchProvider)
  {
    mServiceSwitchProvider = serviceSwitchProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();

    SwitchConditionNotification conditionNotification = new SwitchConditionNotification();
    // A missing parameter becomes the empty string, which only matches a switch with an empty
    // name.
    String name = context.getParameter("service_name", "");
    boolean running = false;
    boolean found = false;
    for(
        ServiceSwitch serviceSwitch : mServiceSwitchProvider.getSwitches()
    )
    {
      if (serviceSwitch.name().equals(name))
      {
        try
        {
          serviceSwitch.turnOff();
          serviceSwitch.turnOn(conditionNotification);
          running = serviceSwitch.isOn();
          found = true;
        }
        catch (Service.ServiceStartException e)
        {
          // The details are stored on the exception itself, so the rethrown error carries the
          // explanation to whoever reports it.
          String details = (new ServiceFailureNotificationBuilder(e, false)).buildText();
          e.setFailureDetails(details);

          throw e;
        }
        // Only the first switch with a matching name is restarted.
        break;
      }
    }
    if (!found) {
      throw new ServiceNotFoundError();
    }

    if (running)
    {
      response.json().put("response", new JSONObject().put("message", "service started"));
      response.setOk();
      return response;
    }
    else
    {
      // The message is whatever the refusing condition wrote into the notification that was passed
      // to turnOn.
      throw new ServiceConditionsNotMetError(conditionNotification.getNotificationMessage());
    }
  }

  private final ServiceSwitchProvider mServiceSwitchProvider;
}
