/*
 * Default condition of SimpleServiceSwitch's two-argument constructor; it never writes into the
 * notification.
 */
package com.jalretia.lib.switches;

/**
 * Lets a switch turn on and off freely.
 */
public class SwitchConditionAlwaysTrue implements SwitchCondition
{
  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    return true;
  }
}
