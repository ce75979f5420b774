/*
 * Abstract base for a module's getServices command; it supplies only the command name and
 * description, with no parameters declared.
 */
package com.jalretia.zxcli.common;

import com.jalretia.zxcli.ZxCommand;

public abstract class GetServices extends ZxCommand {
  public GetServices(ZxCommand parent) {
    super(parent);
  }

  @Override public String getCommandName() {
    return "getServices";
  }

  @Override public String getDescription() {
    return "show current status of all services for this module";
  }
}
