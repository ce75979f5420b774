/*
 * Declares the hidden core doStartShell command, described as starting an interpreter bound to a
 * port. It takes no arguments.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;

public class DoStartShell extends ZxCoreCommand {

  public DoStartShell(ZxCommand parent) {
    super(parent);
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getDescription() {
    return "Start a Jython interpreter and bind it to a port.";
  }

  @Override
  public String getCommandName() {
    return "doStartShell";
  }
}
