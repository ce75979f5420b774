/*
 * Supplies one module's switches, its top-level switch and its display name.
 */
package com.jalretia.lib.switches;

import java.util.List;

public interface ServiceSwitchProvider
{
  List<ServiceSwitch> getSwitches();
  ServiceSwitch       getModuleSwitch();
  String              getModuleName();
}
