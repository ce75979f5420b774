/*
 * Acts as the error handler for corrupted export files: it tries a fixed chain of repair handlers
 * on a backup-store error and reports success as soon as one of them gets through. The constructor
 * builds the chain once per backup store. All seven handlers share a single
 * LegacyBackupStoreSaveCorruptedFiles, so every repair writes its side copies to the same place.
 * handleException counts each error that was absorbed. The other getters report that count and the
 * bytes written by the shared saver.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.legacybackupstore.CheckBackupItemContentVisitor;
import com.jalretia.backup.v2.legacybackupstore.CheckBackupItemContentVisitorFactory;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFiles;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFilesFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class CorruptedExportFilesHandler implements CorruptedBackupFilesHandler {

  /**
   * The handlers in the order they are tried; the order is fixed here in the constructor.
   */
  private final ArrayList<BackupStoreExceptionHandler> mHandlers;
  /**
   * Single saver shared by every handler and visitor built below, so getWrittenSize covers all of
   * their writes.
   */
  private final LegacyBackupStoreSaveCorruptedFiles    mSaveCorruptedFiles;
  /**
   * Number of errors that some handler in the chain absorbed; it is incremented only in
   * handleException.
   */
  private       int                                    mCount;

  @Inject
  public CorruptedExportFilesHandler(
      @Assisted BackupStoreAccessor backupStoreAccessor,
      CorruptedExportFilesHandlersFactory corruptedExportFilesHandlersFactory,
      FixAccountMetadataVisitorFactory removeDeletedStatesAccountMetadataVisitorFactory,
      FixItemMetadataVisitorFactory removeDeletedStatesItemMetadataVisitorFactory,
      CheckBackupItemContentVisitorFactory checkBackupItemContentVisitorFactory,
      LegacyBackupStoreSaveCorruptedFilesFactory legacyBackupStoreSaveCorruptedFilesFactory,
      BackupItemInExportContentFix backupItemContentFix) {
    mCount = 0;
    mSaveCorruptedFiles = legacyBackupStoreSaveCorruptedFilesFactory.create(backupStoreAccessor);
    mHandlers = new ArrayList<>();
    // Each handler gets fresh visitors from its own create calls, but all of them wrap the same
    // store accessor and saver.
    mHandlers.add(
        corruptedExportFilesHandlersFactory.createRemoveDuplicatedStatesHandler(
            backupStoreAccessor,
            removeDeletedStatesAccountMetadataVisitorFactory.create(
                backupStoreAccessor, mSaveCorruptedFiles
            ),
            removeDeletedStatesItemMetadataVisitorFactory.create(
                backupStoreAccessor, mSaveCorruptedFiles
            )
        )
    );

    mHandlers.add(
        corruptedExportFilesHandlersFactory.createExportObjectContainsDeletedStatesHandler(
            backupStoreAccessor,
            mSaveCorruptedFiles,
            removeDeletedStatesAccountMetadataVisitorFactory.create(
                backupStoreAccessor, mSaveCorruptedFiles
            ),
            removeDeletedStatesItemMetadataVisitorFactory.create(
                backupStoreAccessor,
                mSaveCorruptedFiles
            )
        )
    );

    // The visitors go in item-first, account-first order, which matches the parameter order of
    // createSortMetadataStatesHandler.
    mHandlers.add(
        corruptedExportFilesHandlersFactory.createSortMetadataStatesHandler(
            backupStoreAccessor,
            removeDeletedStatesItemMetadataVisitorFactory.create(
                backupStoreAccessor,
                mSaveCorruptedFiles
            ),
            removeDeletedStatesAccountMetadataVisitorFactory.create(
                backupStoreAccessor, mSaveCorruptedFiles
            )
        )
    );

    // The content visitor also gets the content fix, so it can repair item content as well as
    // record bad files.
    final CheckBackupItemContentVisitor checkBackupItemContentVisitor =
        checkBackupItemContentVisitorFactory.create(
            backupStoreAccessor,
            mSaveCorruptedFiles,
            backupItemContentFix
        );
    mHandlers.add(
        corruptedExportFilesHandlersFactory.createContentNotAvailableHandler(
            backupStoreAccessor,
            checkBackupItemContentVisitor
        )
    );

    mHandlers.add(
        corruptedExportFilesHandlersFactory.createCorruptedMetadataHandler(mSaveCorruptedFiles)
    );

    mHandlers.add(
        corruptedExportFilesHandlersFactory.createOrphanedBlobHandler(mSaveCorruptedFiles)
    );

    mHandlers.add(
        corruptedExportFilesHandlersFactory.createUnableToReadExportFileHandler(
            backupStoreAccessor,
            mSaveCorruptedFiles
        )
    );
  }

  @Override
  public boolean handleException(
      Throwable e,
      Set<Throwable> exceptionChain
  ) throws Throwable {
    // Stops at the first handler whose call returns normally, so a handler earlier in the list
    // takes precedence over the ones after it.
    for (BackupStoreExceptionHandler handler : mHandlers) {
      try {
        // The handler is always given an empty chain, not the caller's exceptionChain, and its
        // boolean result is not used; returning without throwing is what counts as handled.
        handler.handleException(e, Collections.<Throwable>emptySet());
      } catch (Throwable thr) {
        // A throwing handler means the error is not its case, so the next one is tried.
        continue;
      }
      mCount++;
      return true;
    }
    // The original error goes back to the caller unchanged when every handler threw.
    throw e;
  }

  @Override
  public int getCountHandledFiles() {
    return mCount;
  }

  @Override
  public long getWrittenSize() {
    // Delegates to the shared saver, so it includes writes from every handler's visitors.
    return mSaveCorruptedFiles.getWrittenSize();
  }

  @Override
  public Set<String> getNewDigests() {
    // This handler never reports new digests.
    return Collections.emptySet();
  }

}
