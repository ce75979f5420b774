/*
 * Gives the update module's switch provider its own injectable type.
 */
package com.jalretia.update.services;

import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface UpdateModuleSwitches extends ServiceSwitchProvider
{
}
