/*
 * Base for core commands: fixes the module name to ZxCore and offers constructors with or without
 * a response formatter.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

public abstract class ZxCoreCommand extends ZxCommand {

  public ZxCoreCommand(final ZxCommand parent) {
    super(parent);
  }

  public ZxCoreCommand(final ZxCommand parent, final ZxFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override
  public String getModuleName() {
    return "ZxCore";
  }

}
