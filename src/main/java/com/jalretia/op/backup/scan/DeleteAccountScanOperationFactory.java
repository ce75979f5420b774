/*
 * Assisted-injection factory for DeleteAccountScanOperation; the @Assisted names keep the three
 * assisted values apart, including its two String arguments, origin and requester.
 */
package com.jalretia.op.backup.scan;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;

public interface DeleteAccountScanOperationFactory
{
  DeleteAccountScanOperation create(
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress,
      @Assisted("mboxId") int mboxId,
      boolean doGC,
      Set<String> additionalNotificationAddresses
  );
}
