/*
 * Builds each repair handler in the export-file chain from the accessor, saver and visitors passed
 * in. Every method only forwards its arguments to one constructor and holds no state. The caller
 * therefore decides which instances are shared between handlers.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.legacybackupstore.CheckBackupItemContentVisitor;
import com.jalretia.backup.v2.legacybackupstore.ContentNotAvailableHandler;
import com.jalretia.backup.v2.legacybackupstore.CorruptedExportMetadataHandler;
import com.jalretia.backup.v2.legacybackupstore.ExportObjectContainsDeletedStatesHandler;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFiles;
import com.jalretia.backup.v2.legacybackupstore.OrphanedBlobHandler;
import com.jalretia.backup.v2.legacybackupstore.RemoveDuplicatedStatesHandler;
import com.jalretia.backup.v2.legacybackupstore.SortMetadataStatesHandler;

public class CorruptedExportFilesHandlersFactory {

  /**
   * Needs both an account visitor and an item visitor but no saver of its own; the saver reaches
   * it through the visitors.
   */
  public RemoveDuplicatedStatesHandler createRemoveDuplicatedStatesHandler(
      BackupStoreAccessor backupStoreAccessor,
      FixAccountMetadataVisitor removeDeletedStatesAccountMetadataVisitor,
      FixItemMetadataVisitor removeDeletedStatesItemMetadataVisitor
  ) {
    return new RemoveDuplicatedStatesHandler(
        backupStoreAccessor, removeDeletedStatesAccountMetadataVisitor,
        removeDeletedStatesItemMetadataVisitor
    );
  }

  /**
   * The only handler here that takes both a direct saver reference and the two metadata visitors.
   */
  public ExportObjectContainsDeletedStatesHandler
  createExportObjectContainsDeletedStatesHandler(
      BackupStoreAccessor backupStoreAccessor,
      LegacyBackupStoreSaveCorruptedFiles lastCorruptedFiles,
      FixAccountMetadataVisitor removeDeletedStatesAccountMetadataVisitor,
      FixItemMetadataVisitor removeDeletedStatesItemMetadataVisitor
  ) {
    return new ExportObjectContainsDeletedStatesHandler(
        backupStoreAccessor, lastCorruptedFiles, removeDeletedStatesAccountMetadataVisitor,
        removeDeletedStatesItemMetadataVisitor
    );
  }

  /**
   * Takes the item visitor before the account visitor, the reverse of the two methods above, so
   * callers must pass the arguments in this order.
   */
  public SortMetadataStatesHandler createSortMetadataStatesHandler(
      BackupStoreAccessor backupStoreAccessor,
      FixItemMetadataVisitor removeDeletedStatesItemMetadataVisitor,
      FixAccountMetadataVisitor removeDeletedStatesAccountMetadataVisitor
  ) {
    return new SortMetadataStatesHandler(
        backupStoreAccessor, removeDeletedStatesItemMetadataVisitor,
        removeDeletedStatesAccountMetadataVisitor
    );

  }

  /**
   * Receives the saver only through the content visitor, not as its own argument.
   */
  public ContentNotAvailableHandler createContentNotAvailableHandler(
      BackupStoreAccessor backupStoreAccessor,
      CheckBackupItemContentVisitor checkBackupItemContentVisitor
  ) {
    return new ContentNotAvailableHandler(backupStoreAccessor, checkBackupItemContentVisitor);
  }

  /**
   * Depends only on the saver, not on the store accessor.
   */
  public CorruptedExportMetadataHandler createCorruptedMetadataHandler(
      LegacyBackupStoreSaveCorruptedFiles lastCorruptedFiles
  ) {
    return new CorruptedExportMetadataHandler(lastCorruptedFiles);
  }

  public OrphanedBlobHandler createOrphanedBlobHandler(
      LegacyBackupStoreSaveCorruptedFiles lastCorruptedFiles
  ) {
    return new OrphanedBlobHandler(lastCorruptedFiles);
  }

  /**
   * Needs the accessor as well as the saver.
   */
  public UnableToReadExportFileHandler createUnableToReadExportFileHandler(
      BackupStoreAccessor backupStoreAccessor,
      LegacyBackupStoreSaveCorruptedFiles lastCorruptedFiles
  ) {
    return new UnableToReadExportFileHandler(backupStoreAccessor, lastCorruptedFiles);
  }

}
