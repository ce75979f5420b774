/*
 * Declares the doStopAllOperations backup subcommand, which overrides no schema or operation name.
 * Its description says it stops running operations and empties the operations queue.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCommand;

public class DoStopAllOperations extends ZxBackupCommand {

  public DoStopAllOperations(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doStopAllOperations\nStops all running operations";
  }

  @Override
  public String getCommandName() {
    return "doStopAllOperations";
  }

  @Override
  public String getDescription() {
    return "Stops all running operations and empties the operations queue";
  }
}
