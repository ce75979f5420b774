/*
 * Handles a request to start a named service switch. It calls turnOn on the first switch whose
 * name equals service_name and reports success only if the switch is on afterwards. Unlike the
 * restart handler, the switch is not turned off first. A start failure is rethrown with details
 * from ServiceFailureNotificationBuilder attached. An unknown name raises ServiceNotFoundError,
 * and a switch left off raises ServiceConditionsNotMetError with the reason its conditions wrote
 * into the notification.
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

public class DoStartServiceHandler extends ZEPAPIHandler
{
  public DoStartServiceHandler(ServiceSwitchProvider serviceSwitchProvider)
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
          // The notification collects the refusal reason if a start condition fails; it is read
          // again only when the switch ends up off.
          serviceSwitch.turnOn(conditionNotification);
          running = serviceSwitch.isOn();
          found = true;
        }
        catch (Service.ServiceStartException e)
        {
          // The exception is annotated before it is rethrown, so callers receive the failure
          // details with it.
          String details = (new ServiceFailureNotificationBuilder(e, false)).buildText();
          e.setFailureDetails(details);

          throw e;
        }
        break;
      }
    }
    // found stays false both when no name matches and when no switches exist.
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
      // Conditions refused the start without throwing, so the notification's message explains why
      // the switch is still off.
      throw new ServiceConditionsNotMetError(conditionNotification.getNotificationMessage());
    }
  }

  private final ServiceSwitchProvider mServiceSwitchProvider;
}
