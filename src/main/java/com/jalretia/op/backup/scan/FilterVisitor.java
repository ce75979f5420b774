/*
 * Visitor stage that passes backup accounts through a Filter before handing them to the next
 * visitor in the chain, so a scan can skip accounts without the child visitor knowing about the
 * filter.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;

import org.openzal.zal.lib.Filter;

public class FilterVisitor extends BackupAccountVisitor
{
  private final Filter<BackupAccount> mEntryFilter;

  public FilterVisitor(Filter<BackupAccount> entryFilter)
  {
    mEntryFilter = entryFilter;
  }

  @Override
  public void visit(
      BackupAccount entry,
      ContentAccessorFactory contentAccessorFactory,
      ReadInfo readInfo) throws Exception
  {
      // filterOut returning true drops the account; an account that passes is forwarded with the
      // same content accessor factory and read info.
      if (!mEntryFilter.filterOut(entry))
      {
          mChildVisitor.visit(entry, contentAccessorFactory, readInfo);
      }
  }

  @Override
  protected void _visit(BackupAccount entry,
                        ContentAccessorFactory contentAccessorFactory,
                        ReadInfo readInfo) throws Exception
  {
    throw new RuntimeException();
  }

}
