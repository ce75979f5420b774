/*
 * Declares the hidden core doStopShell command, described as stopping a running shell. It defines
 * no arguments.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;

public class DoStopShell extends ZxCoreCommand {

  public DoStopShell(ZxCommand parent) {
    super(parent);
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getDescription() {
    return "Stop a running Jython shell.";
  }

  @Override
  public String getCommandName() {
    return "doStopShell";
  }
}
