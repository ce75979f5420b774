/*
 * Guice singleton holding the injected Provisioning; each createFilter call returns a new
 * FilterDeletedAccounts bound to the given exception receiver and statistics.
 */
package com.jalretia.op.backup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.filters.FilterDeletedAccounts;
import com.jalretia.utils.ExceptionReceiver;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Provisioning;

@Singleton
public class FilterDeletedAccountsFactory
{
  private final Provisioning mProvisioning;

  @Inject
  public FilterDeletedAccountsFactory(@NotNull Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  public FilterDeletedAccounts createFilter(@NotNull ExceptionReceiver exceptionReceiver, @NotNull ScanStatistics scanStatistics)
  {
    return new FilterDeletedAccounts(mProvisioning, exceptionReceiver, scanStatistics);
  }
}
