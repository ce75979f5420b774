/*
 * Logs one info line with the operation's descriptive name and the account id for each backup
 * account visited, and does nothing else.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.OperationInfo;

public class LogOperationForAccountsVisitor extends BackupAccountVisitor
{
  /**
   * Supplies the descriptive operation name used in every log line.
   */
  private final OperationInfo mOperationInfo;

  public LogOperationForAccountsVisitor(OperationInfo operationInfo )
  {
    mOperationInfo = operationInfo;
  }

  @Override
  protected void _visit( BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo ) throws Exception
  {
    ZELog.backup.info( "Starting " + mOperationInfo.getDescriptiveName() + " for account " + entry.getId() + "." );
  }
}
