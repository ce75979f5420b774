/*
 * Declares no members; it only extends the service switch provider type.
 */
package com.jalretia.admin.services;

import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface AdminModuleSwitches extends ServiceSwitchProvider
{

}
