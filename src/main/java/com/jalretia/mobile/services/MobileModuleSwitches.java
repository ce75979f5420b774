/*
 * Mobile module's switch provider contract, adding direct access to the ActiveSync switch.
 */
package com.jalretia.mobile.services;

import com.jalretia.lib.switches.MandatoryServiceSwitch;
import com.jalretia.lib.switches.ServiceSwitchProvider;

public interface MobileModuleSwitches extends ServiceSwitchProvider
{
  MandatoryServiceSwitch getActiveSyncSwitch();
}
