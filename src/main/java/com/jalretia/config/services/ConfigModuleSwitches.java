/*
 * Config module's switch-provider type; it adds no members to ServiceSwitchProvider.
 */
package com.jalretia.config.services;

import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface ConfigModuleSwitches extends ServiceSwitchProvider {

}
