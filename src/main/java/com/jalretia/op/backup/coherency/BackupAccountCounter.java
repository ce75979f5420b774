/*
 * Counts accounts by asking the destination backup store accessor for its local active accounts,
 * passing through any operation-blocking error that call raises.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.lib.Error.OperationBlockingError;

public class BackupAccountCounter implements AccountCounter
{
  private final BackupStoreAccessor mDestinationAccessor;

  public BackupAccountCounter(
    final BackupStoreAccessor destinationAccessor)
  {
    mDestinationAccessor = destinationAccessor;
  }

  @Override
  public int count() throws OperationBlockingError
  {
    return mDestinationAccessor.countLocalActiveAccounts();
  }
}
