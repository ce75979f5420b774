/*
 * Delegates to a condition installed after construction and held in a volatile field.
 */
package com.jalretia.lib.switches;

/**
 * Stands in for a condition that can only be built later; setCondition supplies it. Until then
 * turning on is refused and turning off allowed.
 */
public class SwitchConditionProxy implements SwitchCondition
{
  private volatile SwitchCondition mCondition = null;

  public void setCondition(SwitchCondition condition)
  {
    // Passing null returns the proxy to its waiting state.
    mCondition = condition;
  }

  @Override
  public boolean onToOff()
  {
    // Read once into a local, so the null check and the call use the same condition even if
    // setCondition runs meanwhile.
    SwitchCondition condition = mCondition;
    return condition == null || condition.onToOff();
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    SwitchCondition condition = mCondition;
    if (condition == null)
    {
      conditionNotification.setNotificationMessage("Switch condition not yet available");
      return false;
    }
    return condition.offToOn(conditionNotification);
  }
}
