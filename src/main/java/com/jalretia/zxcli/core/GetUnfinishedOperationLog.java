/*
 * Declares the getUnfinishedOperationLog command in the ZxCore module; it defines no schema of its
 * own and uses the inherited exec.
 */
package com.jalretia.zxcli.core;

import com.jalretia.zxcli.ZxCommand;

public class GetUnfinishedOperationLog extends ZxCoreCommand {

  public GetUnfinishedOperationLog(final ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getCommandName() {
    return "getUnfinishedOperationLog";
  }

  @Override
  public String getDescription() {
    return "get unfinished operation log for every module";
  }
}
