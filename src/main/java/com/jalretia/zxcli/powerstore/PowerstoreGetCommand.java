/*
 * Binds the shared get command to the ZxPowerstore module by overriding only its module name.
 */
package com.jalretia.zxcli.powerstore;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.GetCommand;

/**
 * Get commands.
 */
class PowerstoreGetCommand extends GetCommand {

  /**
   * Constructor.
   */
  public PowerstoreGetCommand (ZxCommand parent) {
    super (parent);
  }

  @Override
  public String getModuleName () {
    return "ZxPowerstore";
  }

}
