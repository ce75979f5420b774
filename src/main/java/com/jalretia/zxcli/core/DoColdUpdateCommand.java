/*
 * Declares the core doColdUpdate command with its help text. The description says the update loads
 * on the next restart. It defines no arguments and is not among the commands
 * CoreCommand.getSubCommands adds.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;

public class DoColdUpdateCommand extends ZxCommand {

  public DoColdUpdateCommand(CoreCommand coreCommand) {
    super(coreCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxCore";
  }

  @Override
  public String getCommandName() {
    return "doColdUpdate";
  }

  @Override
  public String getDescription() {
    return String.format(
      "[BETA] Update %s with the latest update available, the version will be loaded on the next mailboxd restart",
      mPackageVendor.getCommercialName()
    );
  }

  @Override
  public String getUsageExample() {
    return "zxsuite core doColdUpdate";
  }
}
