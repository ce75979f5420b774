/*
 * Lets Guice supply the update module's switch provider to ModuleStarter, so start() turns on that
 * module's top-level switch.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.notification.ZENotifier;
import com.jalretia.update.services.UpdateModuleSwitches;

public class UpdateModuleStarter extends ModuleStarter
{
  @Inject
  public UpdateModuleStarter(ZENotifier notifier, UpdateModuleSwitches serviceSwitchProvider)
  {
    super(notifier, serviceSwitchProvider);
  }
}
