/*
 * Lets Guice supply the backup module's switch provider to ModuleStarter, so start() turns on that
 * module's top-level switch.
 */
package com.jalretia.lib.switches;

import com.google.inject.Inject;
import com.jalretia.backup.services.BackupModuleSwitches;
import com.jalretia.notification.ZENotifier;

public class BackupModuleStarter extends ModuleStarter
{
  @Inject
  public BackupModuleStarter(ZENotifier notifier, BackupModuleSwitches serviceSwitchProvider)
  {
    super(notifier, serviceSwitchProvider);
  }
}
