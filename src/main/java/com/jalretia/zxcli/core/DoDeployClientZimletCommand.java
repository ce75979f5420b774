/*
 * Declares the core doDeployClientZimlet command: its module, name, and a description built from
 * the vendor's commercial name. It has no arguments or exec of its own.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;

public class DoDeployClientZimletCommand extends ZxCommand {

  public DoDeployClientZimletCommand(CoreCommand coreCommand) {
    super(coreCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxCore";
  }

  @Override
  public String getCommandName() {
    return "doDeployClientZimlet";
  }

  @Override
  public String getDescription() {
    return String.format(
      "Deploy %s Client zimlet to handle shared folders or calendars mobile sync.",
      mPackageVendor.getCommercialName()
    );
  }
}
