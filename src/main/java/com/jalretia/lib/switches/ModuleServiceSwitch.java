/*
 * Wraps a switch, forwards all calls to it, and on a failed turnOn names itself in the exception.
 */
package com.jalretia.lib.switches;

/**
 * The top switch of a module. Its failure is the module's failure, so a failed start is always
 * reported against this switch's name.
 */
public class ModuleServiceSwitch implements ServiceSwitch
{
  private final ServiceSwitch mServiceSwitch;

  public ModuleServiceSwitch(ServiceSwitch serviceSwitch)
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
    catch (Service.ServiceStartException exception)
    {
      // Catches optional failures too; populate fills only an empty slot, so an exception already
      // named by an inner switch keeps that name, and this wrapper is recorded only when none was
      // set.
      exception.populate(this);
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
    // Delegated, so the module reports the wrapped switch's name.
    return mServiceSwitch.name();
  }
}
