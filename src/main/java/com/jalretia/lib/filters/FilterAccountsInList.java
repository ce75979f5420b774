/*
 * Keeps only backup accounts whose id string is in the given set and hands those to the child
 * filter; all others are filtered out.
 */
package com.jalretia.lib.filters;

import com.jalretia.backup.v2.BackupAccount;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Filter;

public class FilterAccountsInList implements Filter<BackupAccount>
{
  private final Set<String> mAccountList;
  private Filter<BackupAccount> mChildFilter;

  public FilterAccountsInList(@NotNull  Set<String> accountList)
  {
    // The set is held by reference, so later changes the caller makes to it change what this
    // filter accepts.
    mAccountList = accountList;
    mChildFilter = new FilterPassAll<BackupAccount>();
  }

  @Override
  public boolean filterOut(BackupAccount itemInfo)
  {
    if (mAccountList.contains(itemInfo.getId().getId())) {
      return mChildFilter.filterOut(itemInfo);
    }

    return true;
  }

  @Override
  public void setChildFilter(@NotNull Filter<BackupAccount> filter)
  {
    mChildFilter = filter;
  }
}
