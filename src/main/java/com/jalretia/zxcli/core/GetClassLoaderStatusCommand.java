/*
 * Declares the hidden getClassLoaderStatus command; it extends ZxCommand directly rather than
 * ZxCoreCommand, so it returns the ZxCore module name itself.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;

public class GetClassLoaderStatusCommand extends ZxCommand {

  public GetClassLoaderStatusCommand(final CoreCommand coreCommand) {
    super(coreCommand);
  }

  @Override
  public String getModuleName() {
    return "ZxCore";
  }

  @Override
  public String getCommandName() {
    return "getClassLoaderStatus";
  }

  @Override
  public String getDescription() {
    return "Get the status of the previous class loader, for debugging purposes";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
