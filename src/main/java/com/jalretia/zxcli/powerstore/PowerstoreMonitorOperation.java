/*
 * Reuses the shared operation monitor command for ZxPowerstore, and its only override returns that
 * module name.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.MonitorOperation;

/**
 * Monitor ongoing operations.
 */
class PowerstoreMonitorOperation extends MonitorOperation {

  /**
   * Constructor.
   */
  public PowerstoreMonitorOperation (ZxCommand parent) {
    super (parent);
  }

  @Override
  public String getModuleName () {
    return "ZxPowerstore";
  }


}
