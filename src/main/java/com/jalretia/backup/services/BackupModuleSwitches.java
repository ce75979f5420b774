/*
 * Exposes the redo-log service switch on top of the generic switch-provider contract, so callers
 * can toggle it directly.
 */
package com.jalretia.backup.services;

import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface BackupModuleSwitches extends ServiceSwitchProvider
{
  ServiceSwitch getRedologServiceSwitch();
}
