/*
 * Consulted by a switch before each state change; a false answer blocks the change.
 */
package com.jalretia.lib.switches;

/**
 * Decides whether a switch may change state. offToOn writes the reason of a refusal into the
 * notification.
 */
public interface SwitchCondition
{
  boolean onToOff();

  boolean offToOn(SwitchConditionNotification conditionNotification);
}
