/*
 * Wraps another switch and forwards every call to it, changing only the failure that a turnOn
 * throws.
 */
package com.jalretia.lib.switches;

/**
 * Marks a switch whose failure must stop the group it belongs to: a failed start reaches the
 * group as a (mandatory) ServiceStartException, while a failure of optional children only (the
 * switch is on) passes on as such.
 */
public class MandatoryServiceSwitch implements ServiceSwitch
{
  private final ServiceSwitch mServiceSwitch;

  public MandatoryServiceSwitch(ServiceSwitch serviceSwitch)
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
      // Rethrown untouched so an optional failure stays optional; this catch must come before the
      // wider one, which would otherwise take it.
      throw exception;
    }
    catch (Service.ServiceStartException exception)
    {
      // Names the wrapped switch, not this wrapper, and only when no nearer switch already did;
      // the same exception object is rethrown.
      exception.populate(mServiceSwitch);
      throw exception;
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
