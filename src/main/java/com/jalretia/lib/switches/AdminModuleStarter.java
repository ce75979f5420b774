/*
 * Lets Guice supply the admin module's switch provider to ModuleStarter, so start() turns on that
 * module's top-level switch.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.admin.services.AdminModuleSwitches;
import com.jalretia.notification.ZENotifier;

public class AdminModuleStarter extends ModuleStarter
{
  @Inject
  public AdminModuleStarter(ZENotifier notifier, AdminModuleSwitches serviceSwitchProvider)
  {
    super(notifier, serviceSwitchProvider);
  }
}
