/*
 * Binds the shared SetCommand to the ZxCore module by overriding getModuleName alone.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.SetCommand;

class CoreSetCommand extends SetCommand {

  public CoreSetCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "ZxCore";
  }
}
