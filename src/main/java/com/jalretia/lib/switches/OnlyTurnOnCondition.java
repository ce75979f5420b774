/*
 * Stateless shared condition: turning on is always allowed and turning off always refused, so a
 * guarded switch stays on.
 */
package com.jalretia.lib.switches;

import com.google.inject.Singleton;

@Singleton
public class OnlyTurnOnCondition implements SwitchCondition
{
  @Override
  public boolean onToOff()
  {
    return false;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    return true;
  }
}
