/*
 * Adds one to the shared checked-accounts counter for every account that reaches this visitor. The
 * account's content is never read.
 */
package com.jalretia.op.backup.visitors;

import com.jalretia.backup.v2.AbstractAsyncVisitor;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupStatistics;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;

public class CountAccountsVisitor extends AbstractAsyncVisitor<BackupAccount>
{

  private final BackupStatistics mBackupStatistics;

  public CountAccountsVisitor(BackupStatistics backupStatistics)
  {
    mBackupStatistics = backupStatistics;
  }

  @Override
  protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    mBackupStatistics.incrementCheckedAccounts();
  }
}
