/*
 * One instance can pass through several conditions; each refusal overwrites the message, so the
 * last writer wins.
 */
package com.jalretia.lib.switches;

/**
 * Carries the reason a condition gave for refusing to turn a switch on; empty until one is set.
 */
public class SwitchConditionNotification
{
  private String mNotificationMessage = "";

  public String getNotificationMessage()
  {
    return mNotificationMessage;
  }

  public void setNotificationMessage(String notificationMessage)
  {
    mNotificationMessage = notificationMessage;
  }
}
