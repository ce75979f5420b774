/*
 * Guice assisted-inject factory for AccountScanOperation. Each @Assisted name must match the
 * constructor's, and the unnamed Set matches the constructor's bare @Assisted Set.
 */
package com.jalretia.op.backup.scan;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;

public interface AccountScanOperationFactory
{
  AccountScanOperation create(
    @Assisted("origin") String origin,
    @Assisted("requester") String requesterAddress,
    @Assisted("accountId") String accountId,
    @Assisted(value = "isDeep") boolean isDeep,
    Set<String> additionalNotificationAddresses,
    @Assisted("mustNotify") boolean mustNotify);
}
