/*
 * Lets Guice supply the config module's switch provider to ModuleStarter, so start() turns on that
 * module's top-level switch.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.config.services.ConfigModuleSwitches;
import com.jalretia.notification.ZENotifier;

public class ConfigModuleStarter extends ModuleStarter
{
  @Inject
  public ConfigModuleStarter(ZENotifier notifier, ConfigModuleSwitches serviceSwitchProvider)
  {
    super(notifier, serviceSwitchProvider);
  }

}
