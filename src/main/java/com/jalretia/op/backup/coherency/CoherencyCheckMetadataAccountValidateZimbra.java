/*
 * Extends the account check with a lookup in a second, read-only store. After the base checks, it
 * visits the same account id there across all dates, through a proxy around a validation visitor
 * built from the entry, and ignores a missing account. Any throwable from that lookup is reported
 * rather than propagated. Failures from the base checks still propagate.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupAccountVisitorProxy;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.backup.MetadataHasNoStatesException;

public class CoherencyCheckMetadataAccountValidateZimbra extends CoherencyCheckMetadataAccount
{
  private final BackupStoreReadOnlyAccessor mZimbraAccessor;

  public CoherencyCheckMetadataAccountValidateZimbra(
      CoherencyCheckExceptionReceiver exceptionReceiver,
      BackupStoreReadOnlyAccessor zimbraAccessor
  )
  {
    super(exceptionReceiver);
    mZimbraAccessor = zimbraAccessor;
  }

  @Override
  public void checkMetadata(BackupAccount entry) throws MetadataHasNoStatesException, VfsError
  {
    // Base checks run first, so when they throw, the store lookup is skipped.
    super.checkMetadata(entry);
    try
    {
      BackupAccountVisitor checkAccountDelete = new BackupAccountVisitorProxy(new CoherencyCheckBackupAccountValidateZimbraVisitor(entry));
      mZimbraAccessor.visitAccountByIdIgnoreNotFound(checkAccountDelete, mExceptionReceiver, new AllDatesSelector(), entry.getId());
    } catch(Throwable t)
    {
      mExceptionReceiver.receiveException(t);
    }
  }
}
