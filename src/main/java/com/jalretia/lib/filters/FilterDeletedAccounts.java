/*
 * Keeps only backup accounts that no longer exist in provisioning, so the chain selects deleted
 * accounts; any account still found is filtered out. Provisioning errors are handed to the
 * exception receiver and the account is dropped rather than the error propagating.
 */
package com.jalretia.lib.filters;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.utils.ExceptionReceiver;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class FilterDeletedAccounts implements Filter<BackupAccount>
{
  private final Provisioning mProvisioning;
  private final ExceptionReceiver mExceptionReceiver;
  private final ScanStatistics mScanStatistics;
  private Filter<BackupAccount> mChildFilter;

  public FilterDeletedAccounts(
      @NotNull Provisioning provisioning,
      @NotNull ExceptionReceiver exceptionReceiver,
      @NotNull ScanStatistics scanStatistics
  )
  {
    mProvisioning = provisioning;
    mExceptionReceiver = exceptionReceiver;
    mScanStatistics = scanStatistics;
    mChildFilter = new FilterPassAll<BackupAccount>();
  }

  @Override
  public boolean filterOut(BackupAccount itemInfo)
  {
    try {
      // A null lookup result is what marks the account as deleted and lets it reach the child
      // filter.
      if (mProvisioning.getAccountById(itemInfo.getId().toString()) != null) {
        return true;
      }

      return mChildFilter.filterOut(itemInfo);
    } catch (ZimbraException e) {
      mExceptionReceiver.receiveException(e);
      return true;
    }
  }

  @Override
  public void setChildFilter(@NotNull Filter<BackupAccount> filter)
  {
    mChildFilter = filter;
  }
}
