/*
 * Binds the shared set command to ZxPowerstore, and its only override is the module name.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.SetCommand;

/**
 * Commands for setting attributes.
 */
class PowerstoreSetCommand extends SetCommand {

  /**
   * Constructor.
   */
  public PowerstoreSetCommand (ZxCommand parent) {
    super (parent);
  }

  @Override
  public String getModuleName () {
    return "ZxPowerstore";
  }

}
