/*
 * Declares the core doRemoveLicense command. It takes an iamsure Boolean that defaults to "false",
 * and directs its request to the host all_servers. Execution is inherited from ZxCoreCommand.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

class DoRemoveLicense extends ZxCoreCommand {

  public DoRemoveLicense(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // With the default "false", leaving out iamsure sends false; the usage line passes true
    // explicitly.
    return new ZxCLIParameter[]{
      new ZxCLIParameter("iamsure", "iamsure", false, Boolean.class).setDefaultValue("false")
    };
  }

  @Override
  public String getDescription() {
    return "Remove the " + mPackageVendor.getCommercialName() + " license";
  }

  @Override
  public String getCommandName() {
    return "doRemoveLicense";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite core doRemoveLicense iamsure true" + "\nRemove the license";
  }

  /**
   * Overrides the inherited host with the fixed value all_servers. It is the only command here
   * that does so.
   */
  @Override
  public String getHost() {
    return "all_servers";
  }
}
