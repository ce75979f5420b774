/*
 * Re-synchronises backup metadata for a single account or a single item, chosen by the form of the
 * id. Item ids are handed to ScanOperationBackupItemSync as a one-element list. Account ids make
 * the BackupStoreReadOnlyAccessor visit that account with SyncMetadataZimbraAccountVisitor and a
 * MostRecentDateSelector. The syncOrDelete and syncIfExist families differ only in which
 * collaborator operation they call, and errors are reported to the caller's ExceptionReceiver.
 * Collaborators are supplied per instance through Guice assisted injection.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.op.backup.coherency.SyncMetadataZimbraAccountVisitor;
import com.jalretia.op.backup.scan.ScanOperationBackupItemSync;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collections;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class LegacyBackupStoreMetadataSync
{
  private final ScanOperationBackupItemSync                mBackupItemSync;
  private final BackupStoreReadOnlyAccessor mZimbraStoreAccessor;
  private final SyncMetadataZimbraAccountVisitor           mSyncAccountVisitor;
  private final EmptyExceptionReceiver                     mLogExceptionReceiver;
  /**
   * Created once per instance and reused for every account visit this object makes.
   */
  private final DateSelector                               mMostRecentDateSelector;

  @Inject
  public LegacyBackupStoreMetadataSync(
    @Assisted ScanOperationBackupItemSync backupItemSync,
    @Assisted BackupStoreReadOnlyAccessor zimbraStoreAccessor,
    @Assisted SyncMetadataZimbraAccountVisitor syncAccountVisitor
  )
  {
    mBackupItemSync = backupItemSync;
    mZimbraStoreAccessor = zimbraStoreAccessor;
    mSyncAccountVisitor = syncAccountVisitor;
    mLogExceptionReceiver = new EmptyExceptionReceiver();
    mMostRecentDateSelector = new MostRecentDateSelector();
  }

  public void syncOrDelete(String accountOrItemId, ExceptionReceiver exceptionReceiver)
  {
    // A string containing a slash is parsed with ZimbraItemId.fromString as an item id; any other
    // string is wrapped as an account ZimbraId. The string overload of syncIfExist applies the
    // same rule.
    if (accountOrItemId.contains("/"))
    {
      syncOrDelete(ZimbraItemId.fromString(accountOrItemId), exceptionReceiver);
    }
    else
    {
      syncOrDelete(new ZimbraId(accountOrItemId), exceptionReceiver);
    }
  }

  public void syncIfExist(String accountOrItemId, ExceptionReceiver exceptionReceiver)
  {
    if (accountOrItemId.contains("/"))
    {
      syncIfExist(ZimbraItemId.fromString(accountOrItemId), exceptionReceiver);
    }
    else
    {
      syncIfExist(new ZimbraId(accountOrItemId), exceptionReceiver);
    }
  }

  public void syncOrDelete(ZimbraItemId targetId, ExceptionReceiver exceptionReceiver)
  {
    mLogExceptionReceiver.reset();
    // The item sync takes a list, so the single id is wrapped in an immutable one-element list.
    mBackupItemSync.syncOrDelete(Collections.singletonList(targetId), exceptionReceiver);
  }

  public void syncOrDelete(ZimbraId targetId, ExceptionReceiver exceptionReceiver)
  {
    mLogExceptionReceiver.reset();
    // Calls visitAccountByIdIgnoreNotFound, whereas the account form of syncIfExist calls
    // visitAccountById with the same visitor, receiver and selector.
    mZimbraStoreAccessor.visitAccountByIdIgnoreNotFound(
        mSyncAccountVisitor,
        exceptionReceiver,
        mMostRecentDateSelector,
        targetId
    );
  }

  public void syncIfExist(ZimbraItemId targetId, ExceptionReceiver exceptionReceiver)
  {
    mLogExceptionReceiver.reset();
    mBackupItemSync.syncIfExist(Collections.singletonList(targetId), exceptionReceiver);
  }

  public void syncIfExist(ZimbraId targetId, ExceptionReceiver exceptionReceiver)
  {
    mLogExceptionReceiver.reset();
    mZimbraStoreAccessor.visitAccountById(
        mSyncAccountVisitor,
        exceptionReceiver,
        mMostRecentDateSelector,
        targetId
    );
  }
}
