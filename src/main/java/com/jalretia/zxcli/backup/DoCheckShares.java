/*
 * Defines the doCheckShares backup command only through its name, description and usage text. exec
 * and any schema come from the inherited code.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCommand;

public class DoCheckShares extends ZxBackupCommand {

  public DoCheckShares(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doCheckShares\n" +
      "Check all shares on local accounts";
  }

  @Override
  public String getDescription() {
    return "Check all shares on local accounts";
  }

  @Override
  public String getCommandName() {
    return "doCheckShares";
  }

}
