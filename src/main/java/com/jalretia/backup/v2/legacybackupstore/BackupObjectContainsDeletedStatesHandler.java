/*
 * Restores the deleted flag of a backed-up object's last state when a coherency check reports it
 * wrong. The incoming throwable is rethrown so that only the two coherency exception types are
 * caught. For each, the id picks the target: an id containing "/" is parsed as an item id and
 * visited with the item fix visitor, and any other id is treated as an account id and visited with
 * the account fix visitor. Before each visit the chosen visitor is given the deleted value to
 * write into the last state.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.lib.Error.CoherencyCheckFileEndsWithDelButIsNotDeleted;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.backup.coherency.CoherencyCheckBackupObjectIsDeleted;
import com.jalretia.op.backup.coherency.FixAccountMetadataVisitor;
import com.jalretia.op.backup.coherency.FixItemMetadataVisitor;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Set;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class BackupObjectContainsDeletedStatesHandler implements BackupStoreExceptionHandler
{
  private final BackupStoreAccessor        mBackupStoreAccessor;
  private final FixAccountMetadataVisitor  mFixAccountMetadataVisitor;
  private final FixItemMetadataVisitor     mFixItemMetadataVisitor;
  private final ExceptionReceiver          mLogExceptionReceiver;
  private final DateSelector               mAllDatesSelector;

  public BackupObjectContainsDeletedStatesHandler(
    BackupStoreAccessor backupStoreAccessor,
    FixAccountMetadataVisitor fixAccountMetadataVisitor,
    FixItemMetadataVisitor fixItemMetadataVisitor
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mFixAccountMetadataVisitor = fixAccountMetadataVisitor;
    mFixItemMetadataVisitor = fixItemMetadataVisitor;
    // Errors from the fix visits go to a receiver of this type, and the selector picks every date,
    // so the visitor sees all stored states.
    mLogExceptionReceiver = new EmptyExceptionReceiver();
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  public boolean handleException(
    Throwable e,
    Set<Throwable> exceptionsAlreadyThrown
  )
    throws Throwable
  {
    try
    {
      // Rethrowing lets the catch clauses choose by type; any other throwable leaves the method
      // unhandled and reaches the caller.
      throw e;
    }
    catch( CoherencyCheckBackupObjectIsDeleted handledException )
    {
      String id = handledException.getId();
      // This is set before the id check, so the item visitor is set to false even when the account
      // branch runs.
      mFixItemMetadataVisitor.setLastStateDeleted( false );
      ZELog.backup.info("Restoring deleted backup object "+id);
      if( handledException.getId().contains("/") )
      {
        mBackupStoreAccessor.visitItemById(
          mFixItemMetadataVisitor,
          mLogExceptionReceiver,
          mAllDatesSelector,
          ZimbraItemId.fromString( id )
        );
      }
      else
      {
        mFixAccountMetadataVisitor.setLastStateDeleted( false );
        mBackupStoreAccessor.visitAccountById(
          mFixAccountMetadataVisitor,
          mLogExceptionReceiver,
          mAllDatesSelector,
          new ZimbraId( id )
        );
      }
      return true;
    }
    catch( CoherencyCheckFileEndsWithDelButIsNotDeleted handledException )
    {
      String id = handledException.getId();
      if( id.contains("/") )
      {
        // True here, the opposite of the branch above, so the visit marks the last state as
        // deleted.
        mFixItemMetadataVisitor.setLastStateDeleted( true );
        mBackupStoreAccessor.visitItemById(
          mFixItemMetadataVisitor,
          mLogExceptionReceiver,
          mAllDatesSelector,
          ZimbraItemId.fromString( handledException.getId() )
        );
      }
      else
      {
        mFixAccountMetadataVisitor.setLastStateDeleted( true );
        mBackupStoreAccessor.visitAccountById(
          mFixAccountMetadataVisitor,
          mLogExceptionReceiver,
          mAllDatesSelector,
          new ZimbraId( handledException.getId() )
        );
      }
      // Both handled cases report success; the method never returns false.
      return true;
    }
  }
}
