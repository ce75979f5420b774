package com.jalretia.core.services;

import com.jalretia.lib.switches.ServiceSwitchProvider;

/**
 * Declares no members; gives the core module its own switch provider type.
 */
public interface CoreModuleSwitches extends ServiceSwitchProvider {

}
