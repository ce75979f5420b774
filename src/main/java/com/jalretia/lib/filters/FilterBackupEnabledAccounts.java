/*
 * Drops backup accounts that should not be backed up, judged from the live provisioned account:
 * those in maintenance status, which are logged, and those whose class of service notes contain
 * the ${ZxBackup_Disabled} marker. Other accounts go on to the child filter.
 */
package com.jalretia.lib.filters;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.lib.log.ZELog;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class FilterBackupEnabledAccounts implements Filter<BackupAccount>
{
  private final Provisioning mProvisioning;
  private Filter<BackupAccount> mChildFilter;

  public FilterBackupEnabledAccounts(@NotNull Provisioning provisioning)
  {
    mProvisioning = provisioning;
    mChildFilter = new FilterPassAll<BackupAccount>();
  }

  @Override
  public boolean filterOut(BackupAccount itemInfo)
  {
    try {
      @NotNull Account account = mProvisioning.getAccountById(itemInfo.getId().toString());

      if (AccountStatus.maintenance.equals(account.getAccountStatus())) {
        ZELog.backup.info("Skipped account in maintenance mode " + account.getName());
        return true;
      } else {
        Cos cos = account.getCOS();
        if (cos != null) {
          String notes = cos.getNotes();
          // The marker may appear anywhere within the notes text.
          if (notes != null && notes.contains("${ZxBackup_Disabled}")) {
            return true;
          }
        }
      }

    } catch (ZimbraException e) {
      // A provisioning error is logged as a warning and does not exclude the account; it falls
      // through to the child filter as if both checks had passed.
      ZELog.backup.warn(Utils.exceptionToString(e));
    }

    return mChildFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(@NotNull Filter<BackupAccount> filter)
  {
    mChildFilter = filter;
  }
}
