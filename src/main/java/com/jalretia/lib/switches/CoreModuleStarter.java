/*
 * Lets Guice supply the core module's switch provider to ModuleStarter, so start() turns on that
 * module's top-level switch.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.core.services.CoreModuleSwitches;
import com.jalretia.notification.ZENotifier;

public class CoreModuleStarter extends ModuleStarter
{
  @Inject
  public CoreModuleStarter(ZENotifier notifier, CoreModuleSwitches serviceSwitchProvider)
  {
    super(notifier, serviceSwitchProvider);
  }

}
