/*
 * Wraps a switch, forwards every call to it, and converts its mandatory start failures into
 * optional ones.
 */
package com.jalretia.lib.switches;

import java.util.Collections;

/**
 * Marks an optional switch: a failed start reaches the group as UnnecessaryServiceStartException,
 * so the group stays on. The original failure is kept as the single sub-failure.
 */
public class UnnecessaryServiceSwitch implements ServiceSwitch
{
  private final ServiceSwitch mServiceSwitch;

  public UnnecessaryServiceSwitch(ServiceSwitch serviceSwitch)
  {
    mServiceSwitch = serviceSwitch;
  }

  @Override
  public void turnOn(SwitchConditionNotification conditionNotification) throws Service.ServiceStartException
  {
    try
    {
      mServiceSwitch.turnOn(conditionNotification);
    }
    catch (Service.UnnecessaryServiceStartException exception)
    {
      // Already optional, so it is passed on unchanged; it must be caught before its superclass.
      throw exception;
    }
    catch (Service.ServiceStartException exception)
    {
      // The original exception gets the wrapped switch as its name if nothing nearer set one.
      exception.populate(mServiceSwitch);
      Service.UnnecessaryServiceStartException unnecessaryException =
        new Service.UnnecessaryServiceStartException(this, exception.getMessage());
      unnecessaryException.addSubServiceFailures(Collections.singletonList(exception));
      unnecessaryException.initCause(exception);
      throw unnecessaryException;
    }
  }

  @Override
  public void turnOff()
  {
    mServiceSwitch.turnOff();
  }

  @Override
  public boolean isOn()
  {
    return mServiceSwitch.isOn();
  }

  @Override
  public boolean couldTurnOn(SwitchConditionNotification conditionNotification)
  {
    return mServiceSwitch.couldTurnOn(conditionNotification);
  }

  @Override
  public boolean couldTurnOff()
  {
    return mServiceSwitch.couldTurnOff();
  }

  @Override
  public String name()
  {
    return mServiceSwitch.name();
  }
}
