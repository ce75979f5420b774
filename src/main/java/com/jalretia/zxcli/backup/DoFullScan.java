/*
 * Keeps the retired doFullScan name runnable as a hidden command that only prints a notice
 * pointing to doSmartScan and doPurge.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoFullScan extends ZxBackupCommand {

  public DoFullScan(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {};
    return schema;
  }

  /**
   * Sends no request and does not read args. It prints the notice and returns 0, the same value
   * the request-sending commands return once they finish.
   */
  @Override
  public int exec(String[] args) throws Exception {
    System.out.println("Command was replaced by doSmartScan and doPurge.");
    return 0;
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getCommandName() {
    return "doFullScan";
  }

  @Override
  public String getUsageExample() {
    return "";
  }

  @Override
  public String getDescription() {
    return "Command was replaced by doSmartScan and doPurge.";
  }

  /**
   * Progress is off because this exec starts no server operation to follow.
   */
  @Override
  public boolean isProgressSupported() {
    return false;
  }
}
