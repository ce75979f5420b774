/*
 * Abstract base for a module's doStopService command, declaring one required string argument
 * stored under the service_name key. The module name and execution come from subclasses or
 * ZxCommand.
 */
package com.jalretia.zxcli.common;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public abstract class DoStopService extends ZxCommand {
  public DoStopService(ZxCommand parent) {
    super(parent);
  }

  @Override public ZxCLIParameter[] getSchema() {
    ZxCLIParameter[] zxCLIParameters =
      {new ZxCLIParameter("service_name", "service_name", true, String.class)};

    return zxCLIParameters;
  }

  @Override public String getCommandName() {
    return "doStopService";
  }

  @Override public String getDescription() {
    return "stop a given service";
  }
}
