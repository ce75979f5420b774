/*
 * Declares the doRestoreBlobs backup subcommand, paired with the operation name RestoreBlobs,
 * which checks the blobs on one volume and supports progress display. Like
 * DoFixAppointmentsCommand, it is built from a BackupCommand. Its defaults make a call without a
 * dryrun value a dry run.
 */
package com.jalretia.zxcli.backup;

import com.jalretia.zxcli.ZxCLIParameter;

public class DoRestoreBlobs extends ZxBackupCommand {

  public DoRestoreBlobs(BackupCommand backupCommand) {
    super(backupCommand);
  }

  /**
   * volume_id is a required String, though the examples pass numbers such as 1 and 3. dryrun and
   * compress both default to "true", so actually restoring data takes an explicit dryrun false, as
   * in the second example.
   */
  @Override
  public ZxCLIParameter[] getSchema() {
    final ZxCLIParameter[] schema = {
      new ZxCLIParameter("volume_id", "volumeId", true, String.class),
      new ZxCLIParameter("backup_path", "backupPath", false, String.class).setDefaultValue(""),
      new ZxCLIParameter("dryrun", "dryrun", false, Boolean.class).setDefaultValue("true"),
      new ZxCLIParameter("compress", "compress", false, Boolean.class).setDefaultValue("true"),
    };

    return schema;
  }

  @Override
  public String getUsageExample() {
    final String example =
        "zxsuite backup doRestoreBlobs 1 dryrun true\n"
            + "Run a restore blob operation on volume 1 without actually restoring data.\n"
            + "zxsuite backup doRestoreBlobs 3 dryrun false compress false\n"
            + "Run a restore blob operation on volume 3, this will restore any blob which was wrongly removed.\n"
            + "Restoring with compress enabled is slightly faster.\n";
    return example;
  }

  @Override
  public String getCommandOperationName() {
    return "RestoreBlobs";
  }

  @Override
  public String getCommandName() {
    return "doRestoreBlobs";
  }

  @Override
  public String getDescription() {
    return "Start a restore blobs operation which tries to restore broken zimbra blobs";
  }

  @Override
  public boolean isProgressSupported() {
    return true;
  }

  /**
   * The template reports seven counters, from volumes fixed through blobs restored. It has no
   * leading empty string like its siblings, which leaves the resulting text the same.
   */
  @Override
  public String getProgressTemplate() {
    final String template =
        " -- \n"
            + "Total blobs volume fixed: ${0,fixedVolume}\n"
            + "Total blobs checked: ${0,checkedBlobs}\n"
            + "Total broken blobs: ${0,brokenBlobs}\n"
            + "Total restorable blobs: ${0,restorableBlobs}\n"
            + "Total unrestorable blobs: ${0,unrestorableBlobs}\n"
            + "Total failed blob restores: ${0,failedRestore}\n"
            + "Total restored blob: ${0,restoredBlobs}\n";
    return template;
  }
}
