/*
 * Lets Guice supply the Powerstore module's switch provider to ModuleStarter; @Singleton makes
 * Guice share one instance of this starter.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.notification.ZENotifier;
import com.jalretia.powerstore.services.PowerstoreModuleSwitches;

@Singleton
public class PowerstoreModuleStarter extends ModuleStarter
{
  @Inject
  public PowerstoreModuleStarter(ZENotifier notifier, PowerstoreModuleSwitches serviceSwitchProvider)
  {
    super(notifier, serviceSwitchProvider);
  }
}
