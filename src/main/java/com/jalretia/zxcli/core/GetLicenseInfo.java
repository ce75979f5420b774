/*
 * Declares the getLicenseInfo core command, whose description embeds the vendor's commercial name
 * and whose reply is rendered by the formatter given to the constructor.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

public class GetLicenseInfo extends ZxCoreCommand {

  public GetLicenseInfo(final ZxCommand parent, final ZxFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override
  public String getDescription() {
    return "Display " + mPackageVendor.getCommercialName() + " license informations";
  }

  @Override
  public String getUsageExample() {
    return "";
  }

  @Override
  public String getCommandName() {
    return "getLicenseInfo";
  }
}
