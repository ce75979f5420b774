/*
 * Abstract base for a module's doStartService command, declaring one required string argument
 * stored under the service_name key. The module name and execution come from subclasses or
 * ZxCommand.
 */
package com.jalretia.zxcli.common;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public abstract class DoStartService extends ZxCommand {
  public DoStartService(ZxCommand parent) {
    super(parent);
  }

  @Override public ZxCLIParameter[] getSchema() {
    ZxCLIParameter[] zxCLIParameters =
      {new ZxCLIParameter("service_name", "service_name", true, String.class)};

    return zxCLIParameters;
  }

  @Override public String getCommandName() {
    return "doStartService";
  }

  @Override public String getDescription() {
    return "start a given service";
  }

}
