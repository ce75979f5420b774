/*
 * Account filter that records each checked account's id as the last account in the statistics.
 * When the wrapped filter rejects an account, it counts that account as skipped by COS and does
 * not consult the child. Otherwise the child decides, and the child passes all accounts until
 * setChildFilter replaces it.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.filters.FilterPassAll;

import org.openzal.zal.lib.Filter;

public class FilterBackupEnabledAccountsWithStatisticsUpdate implements Filter<BackupAccount>
{
  private final Filter<BackupAccount> mAccountFilter;
  private final ScanStatistics mScanStatistics;
  private Filter<BackupAccount> mChildFilter;

  public FilterBackupEnabledAccountsWithStatisticsUpdate(Filter<BackupAccount> accountFilter, ScanStatistics scanStatistics)
  {
    mAccountFilter = accountFilter;
    mScanStatistics = scanStatistics;
    mChildFilter = new FilterPassAll<BackupAccount>();
  }

  @Override
  public boolean filterOut(BackupAccount itemInfo)
  {
    mScanStatistics.setLastAccount(itemInfo.getId().getId());
    boolean account_not_enabled = mAccountFilter.filterOut(itemInfo);
    if (account_not_enabled)
    {
      mScanStatistics.incrementSkippedAccountsByCOS();
      return true;
    }
    return mChildFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<BackupAccount> filter)
  {
    mChildFilter = filter;
  }
}
