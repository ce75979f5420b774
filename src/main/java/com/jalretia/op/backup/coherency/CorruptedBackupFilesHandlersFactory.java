/*
 * Constructs each repair handler used by CorruptedBackupFilesHandlerImpl, one method per handler
 * type, passing the given collaborators straight to its constructor. It keeps no state, so one
 * instance can build any number of handler chains. Some methods reorder their parameters for the
 * constructor they call, so callers must follow each method's signature rather than the
 * constructor's.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.legacybackupstore.BackupObjectContainsDeletedStatesHandler;
import com.jalretia.backup.v2.legacybackupstore.CheckBackupItemContentVisitor;
import com.jalretia.backup.v2.legacybackupstore.ContentNotAvailableHandler;
import com.jalretia.backup.v2.legacybackupstore.CorruptedMetadataHandler;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreMetadataSync;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFiles;
import com.jalretia.backup.v2.legacybackupstore.OrphanedBlobHandler;
import com.jalretia.backup.v2.legacybackupstore.RemoveDuplicatedStatesHandler;
import com.jalretia.backup.v2.legacybackupstore.SortMetadataStatesHandler;

public class CorruptedBackupFilesHandlersFactory
{
  /**
   * Takes the sync before the accessor but passes the accessor first to the constructor.
   */
  public ZimbraMetadataCheckFailedHandler createZimbraMetadataCheckFailedHandler(
      LegacyBackupStoreMetadataSync metadataSync, BackupStoreAccessor backupStoreAccessor,
      FixAccountMetadataVisitor fixAccountMetadataVisitor,
      FixItemMetadataVisitor fixItemMetadataVisitor)
  {
    return new ZimbraMetadataCheckFailedHandler(backupStoreAccessor, metadataSync,
        fixAccountMetadataVisitor, fixItemMetadataVisitor);
  }

  public RemoveDuplicatedStatesHandler createRemoveDuplicatedStatesHandler(
      BackupStoreAccessor backupStoreAccessor, FixAccountMetadataVisitor fixAccountMetadataVisitor,
      FixItemMetadataVisitor fixItemMetadataVisitor)
  {
    return new RemoveDuplicatedStatesHandler(backupStoreAccessor, fixAccountMetadataVisitor,
        fixItemMetadataVisitor);
  }

  /**
   * The visitor parameters are named for removing deleted states, yet they have the same
   * fix-visitor types the other handlers receive.
   */
  public BackupObjectContainsDeletedStatesHandler createBackupObjectContainsDeletedStatesHandler(
      BackupStoreAccessor backupStoreAccessor,
      FixAccountMetadataVisitor removeDeletedStatesAccountMetadataVisitor,
      FixItemMetadataVisitor removeDeletedStatesItemMetadataVisitor)
  {
    return new BackupObjectContainsDeletedStatesHandler(backupStoreAccessor,
        removeDeletedStatesAccountMetadataVisitor, removeDeletedStatesItemMetadataVisitor);
  }

  /**
   * The item visitor comes before the account visitor here, the reverse of the duplicated-states
   * and deleted-states methods, and is passed on in that order.
   */
  public SortMetadataStatesHandler createSortMetadataStatesHandler(
      BackupStoreAccessor backupStoreAccessor, FixItemMetadataVisitor fixItemMetadataVisitor,
      FixAccountMetadataVisitor fixAccountMetadataVisitor)
  {
    return new SortMetadataStatesHandler(backupStoreAccessor, fixItemMetadataVisitor,
        fixAccountMetadataVisitor);
  }

  /**
   * This handler gets no saver of its own; it reaches one only through the check visitor, which
   * the caller builds with the saver and the content fix.
   */
  public ContentNotAvailableHandler createContentNotAvailableHandler(
      BackupStoreAccessor backupStoreAccessor,
      CheckBackupItemContentVisitor checkBackupItemContentVisitor)
  {
    return new ContentNotAvailableHandler(backupStoreAccessor, checkBackupItemContentVisitor);
  }

  /**
   * The corrupted-metadata and orphaned-blob handlers both receive the shared saver that backs the
   * chain's written size.
   */
  public CorruptedMetadataHandler createCorruptedMetadataHandler(
      LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles,
      LegacyBackupStoreMetadataSync metadataSync)
  {
    return new CorruptedMetadataHandler(saveCorruptedFiles, metadataSync);
  }

  public OrphanedBlobHandler createOrphanedBlobHandler(LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles)
  {
    return new OrphanedBlobHandler(saveCorruptedFiles);
  }

  public UnableToReadBackupFileHandler createUnableToReadBackupFileHandler(
      BackupStoreAccessor backupStoreAccessor,
      LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles,
      LegacyBackupStoreMetadataSync metadataSync)
  {
    return new UnableToReadBackupFileHandler(backupStoreAccessor, saveCorruptedFiles, metadataSync);
  }

  /**
   * Declared to return the general handler interface, so callers cannot reach methods specific to
   * the empty-directory handler on the result.
   */
  public BackupStoreExceptionHandler createEmptyBackupAccountDirectoryHandler(BackupStoreAccessor backupStoreAccessor)
  {
    return new EmptyBackupAccountDirectoryHandler(backupStoreAccessor);
  }

  /**
   * Receives the saver and sync alongside the visitor, which the caller builds from that same
   * saver and sync.
   */
  public ParentFolderConsistencyHandler createParentFolderConsistencyHandler(
      BackupStoreAccessor backupStoreAccessor,
      FixItemFolderParentVisitor fixItemFolderParentVisitor,
      LegacyBackupStoreMetadataSync metadataSync,
      LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles)
  {
    return new ParentFolderConsistencyHandler(backupStoreAccessor, fixItemFolderParentVisitor,
        metadataSync, saveCorruptedFiles);

  }
}
