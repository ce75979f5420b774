/*
 * Ties one switch to another switch's on state, checked at turn-on time only.
 */
package com.jalretia.lib.switches;

/**
 * Allows turning on only while the given switch (usually the module switch) is on.
 */
public class SwitchEnabledCondition implements SwitchCondition
{
  private final ServiceSwitch mServiceSwitch;

  public SwitchEnabledCondition(ServiceSwitch serviceSwitch)
  {
    mServiceSwitch = serviceSwitch;
  }

  @Override
  public boolean onToOff()
  {
    // Always true, so this switch can turn off whatever the other switch's state.
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    if (!mServiceSwitch.isOn())
    {
      // For a switch named core the reason reads "Service core is not running".
      conditionNotification.setNotificationMessage("Service " + mServiceSwitch.name() + " is not running");
      return false;
    }
    return true;
  }
}
