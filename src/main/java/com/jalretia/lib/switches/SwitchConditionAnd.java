/*
 * Combines two conditions; nesting instances chains more of them.
 */
package com.jalretia.lib.switches;

/**
 * Both conditions must agree. The first is asked first and the second only if the first agrees,
 * so a refusal message comes from the first condition that refused.
 */
public class SwitchConditionAnd implements SwitchCondition
{
  private final SwitchCondition mFirst;
  private final SwitchCondition mSecond;

  public SwitchConditionAnd(SwitchCondition first, SwitchCondition second)
  {
    mFirst = first;
    mSecond = second;
  }

  @Override
  public boolean onToOff()
  {
    // Short-circuits too: when the first refuses, the second is not asked to turn off.
    return mFirst.onToOff() && mSecond.onToOff();
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    return mFirst.offToOn(conditionNotification) && mSecond.offToOn(conditionNotification);
  }
}
