/*
 * Generic counterpart of the account counter: increments the checked-items counter of the shared
 * BackupStatistics once per entry of any type.
 */
package com.jalretia.op.backup.visitors;

import com.jalretia.backup.v2.AbstractAsyncVisitor;
import com.jalretia.backup.v2.BackupStatistics;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;

public class CountItemsVisitor<T> extends AbstractAsyncVisitor<T>
{

  private final BackupStatistics mExportStatistics;

  public CountItemsVisitor(BackupStatistics exportStatistics)
  {
    mExportStatistics = exportStatistics;
  }

  @Override
  protected void _visit(T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception {
    mExportStatistics.incrementCheckedItems();
  }
}
