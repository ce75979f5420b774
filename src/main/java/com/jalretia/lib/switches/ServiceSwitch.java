/*
 * Implemented by plain switches and by wrappers that delegate to another switch and reshape its
 * start failures.
 */
package com.jalretia.lib.switches;

/**
 * Turns a service (or a group of switches) on and off, subject to a condition.
 */
public interface ServiceSwitch
{
  /**
   * A refusing condition leaves the switch off without an exception; the reason is written into
   * the notification.
   */
  void turnOn(SwitchConditionNotification conditionNotification) throws Service.ServiceStartException;

  void turnOff();

  boolean isOn();

  /**
   * Asks without changing state, though the condition may still write a refusal into the
   * notification.
   */
  boolean couldTurnOn(SwitchConditionNotification conditionNotification);

  boolean couldTurnOff();

  String name();
}
