/*
 * Declares the getUpdateInfo core command, rendered by the ZxGetUpdateInfoFormatter passed in by
 * the caller and run through the inherited exec.
 */
package com.jalretia.zxcli.core;

import com.jalretia.utils.PackageVendor;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxGetUpdateInfoFormatter;

public class GetUpdateInfo extends ZxCoreCommand {

  /**
   * Reference to the shared PackageVendor instance, read only to put the commercial name into the
   * description.
   */
  private final PackageVendor mPackageVendor = PackageVendor.sInstance;

  public GetUpdateInfo(final ZxCommand parent, final ZxGetUpdateInfoFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override
  public String getUsageExample() {
    return "";
  }

  @Override
  public String getDescription() {
    return "Display update informations for " + mPackageVendor.getCommercialName();
  }

  @Override
  public String getCommandName() {
    return "getUpdateInfo";
  }

}
