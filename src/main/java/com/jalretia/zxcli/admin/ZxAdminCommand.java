/*
 * Abstract base for admin commands. Both constructors pass straight to ZxCommand, and the class
 * fixes the module name to ZxAdmin for every subclass.
 */
package com.jalretia.zxcli.admin;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

public abstract class ZxAdminCommand extends ZxCommand {

  public ZxAdminCommand(ZxCommand parent) {
    super(parent);
  }

  public ZxAdminCommand(ZxCommand parent, ZxFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override
  public String getModuleName() {
    return "ZxAdmin";
  }
}
