/*
 * Declares the getOperationLog command in the ZxCore module; it defines no schema of its own and
 * uses the inherited exec.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;

public class GetOperationLog extends ZxCoreCommand {

  public GetOperationLog(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return "getOperationLog";
  }

  @Override
  public String getDescription() {
    return "get all operation log for every module";
  }
}
