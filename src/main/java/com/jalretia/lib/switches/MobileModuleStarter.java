/*
 * Lets Guice supply the mobile module's switch provider to ModuleStarter, so start() turns on that
 * module's top-level switch.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.mobile.services.MobileModuleSwitches;
import com.jalretia.notification.ZENotifier;

public class MobileModuleStarter extends ModuleStarter
{
  @Inject
  public MobileModuleStarter(ZENotifier notifier, MobileModuleSwitches serviceSwitchProvider)
  {
    super(notifier, serviceSwitchProvider);
  }
}
