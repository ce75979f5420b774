/*
 * Binds the shared GetCommand to the ZxCore module by overriding getModuleName alone.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.GetCommand;

class CoreGetCommand extends GetCommand {

  public CoreGetCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "ZxCore";
  }
}
