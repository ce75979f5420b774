/*
 * Backup store exception handler that repairs metadata when a coherency check finds duplicated
 * states or when a metadata type is missing. It revisits the affected item or account through the
 * BackupStoreAccessor, using the fix visitors it was given and an AllDatesSelector. It then
 * returns true so the caller treats the error as handled. Each revisit is given an
 * EmptyExceptionReceiver as its exception receiver.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.lib.Error.TypeNotFoundInMetadataException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.backup.coherency.CoherencyCheckFoundDuplicatedStates;
import com.jalretia.op.backup.coherency.FixAccountMetadataVisitor;
import com.jalretia.op.backup.coherency.FixItemMetadataVisitor;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Set;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class RemoveDuplicatedStatesHandler implements BackupStoreExceptionHandler
{
  private final BackupStoreAccessor          mBackupStoreAccessor;
  private final FixAccountMetadataVisitor    mFixAccountVisitor;
  private final FixItemMetadataVisitor       mFixItemVisitor;
  private final ExceptionReceiver            mLogExceptionReceiver;
  private final DateSelector                 mAllDatesSelector;

  public RemoveDuplicatedStatesHandler(
          BackupStoreAccessor backupStoreAccessor,
          FixAccountMetadataVisitor fixAccountMetadataVisitor,
          FixItemMetadataVisitor fixItemMetadataVisitor
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mFixAccountVisitor = fixAccountMetadataVisitor;
    mFixItemVisitor = fixItemMetadataVisitor;
    mLogExceptionReceiver = new EmptyExceptionReceiver();
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  public boolean handleException(Throwable e, Set<Throwable> seenExceptions) throws Throwable
  {
    try
    {
      // Rethrow to dispatch on the exception's type. Types not caught below propagate unchanged.
      throw e;
    }
    catch (CoherencyCheckFoundDuplicatedStates exception)
    {
      String id = exception.getId();
      ZELog.backup.info("Removing duplicated metadata states in " + id);

      // An id that contains a slash is treated as an item id and parsed with
      // ZimbraItemId.fromString. Any other id is treated as an account id and wrapped in ZimbraId.
      if (id.contains("/"))
      {
        mBackupStoreAccessor.visitItemById(
                mFixItemVisitor,
                mLogExceptionReceiver,
                mAllDatesSelector,
                ZimbraItemId.fromString(id)
        );
      }
      else
      {
        mBackupStoreAccessor.visitAccountById(
                mFixAccountVisitor,
                mLogExceptionReceiver,
                mAllDatesSelector,
                new ZimbraId(id)
        );
      }

      return true;
    }
    catch (TypeNotFoundInMetadataException exception)
    {
      // A missing metadata type is always repaired through the item visitor, so this id is parsed
      // as an item id without the slash check used above.
      String             id       = exception.getId();
      mBackupStoreAccessor.visitItemById(
              mFixItemVisitor,
              mLogExceptionReceiver,
              mAllDatesSelector,
              ZimbraItemId.fromString(id)
              );
      return true;
    }
  }
}
