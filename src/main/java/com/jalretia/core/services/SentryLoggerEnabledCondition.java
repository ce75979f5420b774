/*
 * Guards a service switch. Turning it on is refused with the message "Error log is not enabled"
 * unless CoreProperties.canSendErrorLog() is true, while turning it off is always allowed.
 * @Singleton gives one shared instance per injector.
 */
package com.jalretia.core.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;

@Singleton
public class SentryLoggerEnabledCondition implements SwitchCondition
{
  private final CoreProperties mCoreProperties;

  @Inject
  public SentryLoggerEnabledCondition(CoreProperties coreProperties)
  {
    mCoreProperties = coreProperties;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    if (!mCoreProperties.canSendErrorLog()) {
      conditionNotification.setNotificationMessage("Error log is not enabled");
      return false;
    }
    return true;
  }
}
