/*
 * Visitor that, for each account it visits, asks the store wrapper to write that account's scan
 * statistics under the account's id.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.AbstractAsyncVisitor;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.SmartScanOperationStoreAccessorWrapper;

public class AccountStatisticsWriterVisitor extends AbstractAsyncVisitor<BackupAccount>
{
  private final SmartScanOperationStoreAccessorWrapper mDestinationAccessor;

  public AccountStatisticsWriterVisitor(
    SmartScanOperationStoreAccessorWrapper destinationAccessor)
  {
    mDestinationAccessor = destinationAccessor;
  }

  /**
   * Ignores the content accessor factory and the read info; only the account id is passed on.
   */
  @Override
  protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    mDestinationAccessor.writeAccountScanStatistics(entry.getId());
  }
}
