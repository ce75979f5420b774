/*
 * Declares the doStopOperation backup subcommand, which stops one running operation identified by
 * its UUID.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

import java.util.UUID;

public class DoStopOperation extends ZxBackupCommand {

  public DoStopOperation(ZxCommand parent) {
    super(parent);
  }

  /**
   * operation_uuid is flagged true, typed as UUID and sent as operationId. The usage example
   * passes it positionally in the standard hyphenated hex form.
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("operation_uuid", "operationId", true, UUID.class),
    };
    return schema;
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doStopOperation 30ed9eb9-eb28-4ca6-b65e-9940654b8601\n"
        + "Stops operation with id = 30ed9eb9-eb28-4ca6-b65e-9940654b8601";
  }

  @Override
  public String getDescription() {
    return "Stop a single running operation";
  }

  @Override
  public String getCommandName() {
    return "doStopOperation";
  }
}
