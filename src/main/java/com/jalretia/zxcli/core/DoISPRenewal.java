/*
 * Declares the core doISPRenewal command with an empty usage example and a vendor-based
 * description. It has no arguments and inherits execution from ZxCoreCommand.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;

public class DoISPRenewal extends ZxCoreCommand {

  public DoISPRenewal(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getUsageExample() {
    return "";
  }

  @Override
  public String getDescription() {
    return "Force " + mPackageVendor.getCommercialName() + " to do an ISP renewal";
  }

  @Override
  public String getCommandName() {
    return "doISPRenewal";
  }
}
