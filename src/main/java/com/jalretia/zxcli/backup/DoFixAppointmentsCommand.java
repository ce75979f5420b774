/*
 * Declares a hidden backup subcommand, doFixAppointments, whose schema has two string entries,
 * importPath and sourceId, both flagged true. Like DoRestoreBlobs, it is built from a
 * BackupCommand, and it declares no operation name.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCLIParameter;

public class DoFixAppointmentsCommand extends ZxBackupCommand {

  public DoFixAppointmentsCommand(BackupCommand backupCommand) {
    super(backupCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("importPath", "importPath", true, String.class),
      new ZxCLIParameter("sourceId", "sourceId", true, String.class),
    };
    return schema;
  }

  @Override
  public String getCommandName() {
    return "doFixAppointments";
  }

  @Override
  public String getDescription() {
    return "fix restored appointments with missing attendees";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
