/*
 * Keeps a backup account only when the account name read from its metadata ends with one of the
 * configured domains, then lets the child filter decide; every other account is filtered out.
 */
package com.jalretia.lib.filters;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.lib.ZEUtils;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Filter;

public class FilterAccountsInDomain implements Filter<BackupAccount>
{
  private final Set<String> mDomainList;
  private final DateSelector mDateSelector;
  private Filter<BackupAccount> mChildFilter;

  public FilterAccountsInDomain(@NotNull Set<String> domainList)
  {
    mDomainList = domainList;
    mChildFilter = new FilterPassAll<BackupAccount>();
    mDateSelector = new MostRecentDateSelector();
  }

  @Override
  public boolean filterOut(BackupAccount itemInfo)
  {
    @NotNull Metadata metadata = itemInfo.getMetadata();
    @NotNull String mail = ZEUtils.getAccountNameFromMetadata(metadata);

    // An account whose metadata yields an empty name is always dropped.
    if (!mail.isEmpty()) {
      for (String domain : mDomainList) {
        if (mail.endsWith(domain)) {
          return mChildFilter.filterOut(itemInfo);
        }
      }
    }

    return true;
  }

  @Override
  public void setChildFilter(@NotNull Filter<BackupAccount> filter)
  {
    mChildFilter = filter;
  }
}
