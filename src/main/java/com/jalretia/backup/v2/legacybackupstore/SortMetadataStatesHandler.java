/*
 * Backup store exception handler for a coherency check that found metadata states out of order. It
 * revisits the reported item or account with the matching fix visitor and an AllDatesSelector,
 * then reports the error as handled. Only the type string "item" selects the item path; every
 * other type is treated as an account.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.op.backup.coherency.CoherencyCheckFoundNotOrderedStates;
import com.jalretia.op.backup.coherency.FixAccountMetadataVisitor;
import com.jalretia.op.backup.coherency.FixItemMetadataVisitor;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Set;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class SortMetadataStatesHandler implements BackupStoreExceptionHandler
{
  private final BackupStoreAccessor       mBackupStoreAccessor;
  private final FixItemMetadataVisitor    mFixItemMetadataVisitor;
  private final FixAccountMetadataVisitor mFixAccountMetadataVisitor;
  private final ExceptionReceiver         mLogExceptionReceiver;
  private final DateSelector              mAllDatesSelector;

  public SortMetadataStatesHandler(
          BackupStoreAccessor backupStoreAccessor,
          FixItemMetadataVisitor fixItemMetadataVisitor,
          FixAccountMetadataVisitor fixAccountMetadataVisitor
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mFixItemMetadataVisitor = fixItemMetadataVisitor;
    mFixAccountMetadataVisitor = fixAccountMetadataVisitor;
    mLogExceptionReceiver = new EmptyExceptionReceiver();
    mAllDatesSelector = new AllDatesSelector();
  }


  @Override
  public boolean handleException(Throwable e, Set<Throwable> seenExceptions) throws Throwable
  {
    try
    {
      // Rethrow to dispatch on type. Anything other than the not-ordered-states error propagates
      // to the caller.
      throw e;
    }
    catch(CoherencyCheckFoundNotOrderedStates exception) {
      if (exception.getType().equals("item"))
      {
        // The visitors are fields reused across calls, so the flag is reset before each visit.
        // Without this, a value left by an earlier visit would carry into this one.
        mFixItemMetadataVisitor.setLastStateDeleted(false);
        mBackupStoreAccessor.visitItemById(
                mFixItemMetadataVisitor,
                mLogExceptionReceiver,
                mAllDatesSelector,
                ZimbraItemId.fromString(exception.getId())
        );
      }
      else
      {
        // The account visitor is reset the same way, for the same reason as the item visitor.
        mFixAccountMetadataVisitor.setLastStateDeleted(false);
        mBackupStoreAccessor.visitAccountById(
                mFixAccountMetadataVisitor,
                mLogExceptionReceiver,
                mAllDatesSelector,
                new ZimbraId(exception.getId())
        );
      }
      return true;
    }
  }
}
