/*
 * For each visited backup account, asks the smart scan store wrapper to write that account's scan
 * statistics, keyed by account id. Any exception from the write is handed to the exception
 * receiver, so _visit returns normally instead of throwing.
 */
package com.jalretia.op.backup.visitors;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.SmartScanOperationStoreAccessorWrapper;
import com.jalretia.utils.ExceptionReceiver;

public class StatisticsWriterVisitor extends BackupAccountVisitor
{
  private final SmartScanOperationStoreAccessorWrapper mDestinationAccessor;
  private final ExceptionReceiver                               mExceptionReceiver;

  public StatisticsWriterVisitor(
      SmartScanOperationStoreAccessorWrapper destinationAccessor,
      ExceptionReceiver exceptionReceiver
  )
  {
    mDestinationAccessor = destinationAccessor;
    mExceptionReceiver = exceptionReceiver;
  }

  @Override
  protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    try {
      mDestinationAccessor.writeAccountScanStatistics(entry.getId());
    } catch (Exception e) {
      mExceptionReceiver.receiveException(e);
    }
  }
}
