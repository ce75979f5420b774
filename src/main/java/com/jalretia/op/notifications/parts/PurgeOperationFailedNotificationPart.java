/*
 * Writes the body shown when a purge finds corrupted files. It gives the failure line, then a
 * warning naming the backup module's commercial name. Next comes a suggested coherency-check
 * command line that includes the given path with a fixBackup flag. It ends with the operation id
 * and the current host.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationInfo;

public class PurgeOperationFailedNotificationPart implements BodyNotificationPart
{

  private final OperationInfo mOperationInfo;
  /**
   * Inserted verbatim via toString() into the suggested command, so it should be the backup path
   * that the check is meant to fix.
   */
  private final AbsolutePath  mPath;

  public PurgeOperationFailedNotificationPart(OperationInfo operationInfo, AbsolutePath path)
  {
    mOperationInfo = operationInfo;
    mPath = path;
  }

  @Override
  public void appendText(StringBuilder sb, SeverityLevel maxSeverity)
  {
    // The module name comes from ModuleName.BACKUP, not from the operation info, so it names the
    // backup module whatever operation is passed in.
    sb.append("Operation ").append(mOperationInfo.getDescriptiveName()).append(" Failed.\n\n")
      .append("WARNING: one or more corrupted files have been found within the backup path.\n")
      .append("Because of this, ").append(ModuleName.BACKUP.getCommercialName()).append(
      " cannot ensure the full consistency of your backup.\n")
              .append("\n")
              .append("Please run a Coherency Check in order to fix such corrupted files:\n")
              .append("zxsuite backup doCoherencyCheck ").append(mPath.toString()).append(
      " fixBackup true\n\n")
              .append("Operation Id: ").append(mOperationInfo.getId().toString()).append("\n")
              .append("Operation Host: ").append(ZEConfig.getCurrentServer()).append("\n");
  }
}
