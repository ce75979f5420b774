/*
 * Declares the hidden doFixMigration backup subcommand, paired with the operation name
 * FixMigration. Its schema is empty and its usage example is the bare command line.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoFixMigration extends ZxBackupCommand {

  public DoFixMigration(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // With an empty schema, no argument after the command name has an entry to map to.
    final ZxCLIParameter[] schema = {};
    return schema;
  }

  @Override
  public String getCommandOperationName() {
    return "FixMigration";
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getDescription() {
    return "Try to fix all migration issues (currenly only contact groups)";
  }

  @Override
  public String getCommandName() {
    return "doFixMigration";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite backup doFixMigration\nFix all contact groups which are not migrated yet\n";
  }
}
