/*
 * Handles the two deleted-state coherency errors for exported data. When an object is reported as
 * deleted, its metadata file is moved aside rather than repaired. For
 * CoherencyCheckFileEndsWithDelButIsNotDeleted, the id picks the target. An id containing "/" is
 * parsed as an item id and visited by the item fix visitor. Any other id is treated as an account
 * id and visited by the account fix visitor. In both cases the visitor is first told to mark its
 * last state as deleted.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.lib.Error.CoherencyCheckFileEndsWithDelButIsNotDeleted;
import com.jalretia.op.backup.coherency.CoherencyCheckBackupObjectIsDeleted;
import com.jalretia.op.backup.coherency.FixAccountMetadataVisitor;
import com.jalretia.op.backup.coherency.FixItemMetadataVisitor;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Set;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class ExportObjectContainsDeletedStatesHandler implements BackupStoreExceptionHandler
{
  private final         BackupStoreAccessor       mBackupStoreAccessor;
  /**
   * Used only in the deleted-object case.
   */
  private final         LegacyBackupStoreSaveCorruptedFiles          mSaveCorruptedFiles;
  private final         FixAccountMetadataVisitor mFixAccountMetadataVisitor;
  private final         FixItemMetadataVisitor    mFixItemMetadataVisitor;
  private final ExceptionReceiver mLogExceptionReceiver;
  private final DateSelector mAllDatesSelector;

  public ExportObjectContainsDeletedStatesHandler(
    BackupStoreAccessor backupStoreAccessor,
    LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles,
    FixAccountMetadataVisitor fixAccountMetadataVisitor,
    FixItemMetadataVisitor fixItemMetadataVisitor
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mSaveCorruptedFiles = saveCorruptedFiles;
    mFixAccountMetadataVisitor = fixAccountMetadataVisitor;
    mFixItemMetadataVisitor = fixItemMetadataVisitor;
    // The fix visits report errors to this receiver and select all dates, so every stored state is
    // visited.
    mLogExceptionReceiver = new EmptyExceptionReceiver();
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  public boolean handleException(
    Throwable e,
    Set<Throwable> exceptionList
  )
    throws Throwable
  {
    try
    {
      // Rethrowing lets the catch clauses choose by type; other throwables go to the caller, and
      // both handled cases return true.
      throw e;
    }
    catch( CoherencyCheckBackupObjectIsDeleted handledException )
    {
      String id = handledException.getId();
      mSaveCorruptedFiles.moveCorruptedMetadataFile( id );
      return true;
    }
    catch( CoherencyCheckFileEndsWithDelButIsNotDeleted handledException )
    {
      String id = handledException.getId();
      // An id with a slash takes the item branch; a bare account id takes the account branch.
      if( id.contains("/") )
      {
        mFixItemMetadataVisitor.setLastStateDeleted( true );
        mBackupStoreAccessor.visitItemById(
          mFixItemMetadataVisitor,
          mLogExceptionReceiver,
          mAllDatesSelector,
          ZimbraItemId.fromString(handledException.getId())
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
      return true;
    }
  }
}
