/*
 * Keeps a service switch in step with a boolean property: values pass through unchanged before the
 * set, and after each set true turns the switch on while false turns it off.
 */
package com.jalretia.lib.switches;

import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.lib.log.ZELog;

import org.openzal.zal.Utils;

public class RestartServiceListener implements PropertySetListener
{
  final private ServiceSwitch mServiceSwitch;

  public RestartServiceListener(ServiceSwitch serviceSwitch)
  {
    mServiceSwitch = serviceSwitch;
  }

  @Override
  public String onPreSet(Property property, String newValue) throws InvalidValueForPropertyError
  {
    return newValue;
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
    if (property.getBoolean())
    {
      SwitchConditionNotification conditionNotification = new SwitchConditionNotification();
      try
      {
        mServiceSwitch.turnOn(conditionNotification);
      }
      catch(Service.ServiceStartException e)
      {
        // Start failures, including optional-only ones, are logged as critical and not rethrown,
        // so the property keeps its new value even when the start failed.
        ZELog.core.crit(Utils.exceptionToString(e));
      }
    }
    else
    {
      mServiceSwitch.turnOff();
    }
  }
}
