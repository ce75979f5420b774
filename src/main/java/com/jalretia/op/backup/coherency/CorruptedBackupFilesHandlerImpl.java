/*
 * Chains several specialised repair handlers behind one exception handler for a coherency check.
 * The constructor builds the handlers in a fixed order, all sharing one corrupted-file saver and
 * one metadata sync. handleException offers each exception to them in that order until one accepts
 * it. The accepted count, the saver's written size and the content handler's digests are exposed
 * through the getters.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.legacybackupstore.CheckBackupItemContentVisitor;
import com.jalretia.backup.v2.legacybackupstore.CheckBackupItemContentVisitorFactory;
import com.jalretia.backup.v2.legacybackupstore.ContentNotAvailableHandler;
import com.jalretia.backup.v2.legacybackupstore.FetchZimbraContentVisitor;
import com.jalretia.backup.v2.legacybackupstore.FetchZimbraContentVisitorFactory;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreMetadataSync;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreMetadataSyncFactory;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFiles;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFilesFactory;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.backup.scan.ScanOperationBackupItemSync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class CorruptedBackupFilesHandlerImpl implements CorruptedBackupFilesHandler
{
  /**
   * Order matters: the first handler that does not throw claims the exception, so earlier handlers
   * take precedence over later ones for errors that several of them could accept.
   */
  private final ArrayList<BackupStoreExceptionHandler>    mHandlers;
  /**
   * Shared by every handler that receives a saver, so getWrittenSize is one total for the whole
   * chain.
   */
  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;
  /**
   * Kept in its own field, as well as in mHandlers, so that getNewDigests can reach it.
   */
  private final ContentNotAvailableHandler mContentNotAvailableHandler;

  /**
   * Incremented once per exception a handler accepts, so it counts handled exceptions rather than
   * distinct files.
   */
  private int mCount = 0;

  @Inject
  public CorruptedBackupFilesHandlerImpl(
      @Assisted BackupStoreAccessor backupStoreAccessor,
      @Assisted BackupStoreReadOnlyAccessor zimbraStoreAccessor,
      @Assisted ScanOperationBackupItemSync backupItemSync,
      @Assisted OperationInfo operationInfo,
      CorruptedBackupFilesHandlersFactory corruptedBackupFilesHandlersFactory,
      FixAccountMetadataVisitorFactory fixAccountMetadataVisitorFactory,
      FixItemMetadataVisitorFactory fixItemMetadataVisitorFactory,
      SyncMetadataZimbraAccountVisitorFactory syncMetadataZimbraAccountVisitorFactory,
      LegacyBackupStoreMetadataSyncFactory legacyBackupStoreMetadataSyncFactory,
      FetchZimbraContentVisitorFactory fetchZimbraContentVisitorFactory,
      CheckBackupItemContentVisitorFactory checkBackupItemContentVisitorFactory,
      LegacyBackupStoreSaveCorruptedFilesFactory legacyBackupStoreSaveCorruptedFilesFactory,
      BackupItemInBackupContentFixFactory backupItemInBackupContentFixFactory
  )
  {

    // This metadata sync is shared by the metadata-check, corrupted-metadata, unreadable-file and
    // parent-folder handlers, and by the parent-folder visitor.
    SyncMetadataZimbraAccountVisitor syncMetadataZimbraAccountVisitor = syncMetadataZimbraAccountVisitorFactory.create(backupStoreAccessor);
    LegacyBackupStoreMetadataSync metadataSync = legacyBackupStoreMetadataSyncFactory.create(backupItemSync, zimbraStoreAccessor,
        syncMetadataZimbraAccountVisitor);

    FetchZimbraContentVisitor fetchZimbraContentVisitor = fetchZimbraContentVisitorFactory.create(backupStoreAccessor);

    // The content fix is reachable only through the check visitor that is handed to the
    // content-not-available handler.
    BackupItemContentFix backupItemContentFix = backupItemInBackupContentFixFactory.create(zimbraStoreAccessor,
        fetchZimbraContentVisitor, operationInfo);

    mSaveCorruptedFiles = legacyBackupStoreSaveCorruptedFilesFactory.create(backupStoreAccessor);
    final CheckBackupItemContentVisitor checkBackupItemContentVisitor = checkBackupItemContentVisitorFactory.create(backupStoreAccessor,
        mSaveCorruptedFiles, backupItemContentFix);

    mHandlers = new ArrayList<>();
    // Each handler receives its own freshly created fix visitors, but every one of them wraps the
    // same saver.
    mHandlers.add(corruptedBackupFilesHandlersFactory.createZimbraMetadataCheckFailedHandler(
        metadataSync,
        backupStoreAccessor,
        fixAccountMetadataVisitorFactory.create(backupStoreAccessor, mSaveCorruptedFiles),
        fixItemMetadataVisitorFactory.create(backupStoreAccessor, mSaveCorruptedFiles)));

    mHandlers.add(
        corruptedBackupFilesHandlersFactory.createRemoveDuplicatedStatesHandler(
            backupStoreAccessor,
            fixAccountMetadataVisitorFactory.create(backupStoreAccessor, mSaveCorruptedFiles),
            fixItemMetadataVisitorFactory.create(backupStoreAccessor, mSaveCorruptedFiles)
        ));
    mHandlers.add(
        corruptedBackupFilesHandlersFactory.createBackupObjectContainsDeletedStatesHandler(
            backupStoreAccessor,
            fixAccountMetadataVisitorFactory.create(backupStoreAccessor, mSaveCorruptedFiles),
            fixItemMetadataVisitorFactory.create(backupStoreAccessor, mSaveCorruptedFiles)
        ));

    // This factory method takes the item visitor before the account visitor, the reverse of the
    // two calls above.
    mHandlers.add(
        corruptedBackupFilesHandlersFactory.createSortMetadataStatesHandler(
            backupStoreAccessor,
            fixItemMetadataVisitorFactory.create(backupStoreAccessor, mSaveCorruptedFiles),
            fixAccountMetadataVisitorFactory.create(backupStoreAccessor, mSaveCorruptedFiles)
    ));

    mContentNotAvailableHandler = corruptedBackupFilesHandlersFactory.createContentNotAvailableHandler(
        backupStoreAccessor,
        checkBackupItemContentVisitor
    );
    mHandlers.add(mContentNotAvailableHandler);

    mHandlers.add(corruptedBackupFilesHandlersFactory.createCorruptedMetadataHandler(
            mSaveCorruptedFiles, metadataSync));
    mHandlers.add(corruptedBackupFilesHandlersFactory.createOrphanedBlobHandler(mSaveCorruptedFiles));

    mHandlers.add(corruptedBackupFilesHandlersFactory.createUnableToReadBackupFileHandler(
        backupStoreAccessor, mSaveCorruptedFiles, metadataSync));

    mHandlers.add(corruptedBackupFilesHandlersFactory.createEmptyBackupAccountDirectoryHandler(
        backupStoreAccessor
    ));

    // Created directly rather than through an injected factory, with the same accessor, saver and
    // sync as the other handlers.
    FixItemFolderParentVisitor fixItemFolderParentVisitor = new FixItemFolderParentVisitor(
        backupStoreAccessor, mSaveCorruptedFiles, metadataSync);

    mHandlers.add(corruptedBackupFilesHandlersFactory.createParentFolderConsistencyHandler(
        backupStoreAccessor, fixItemFolderParentVisitor, metadataSync,
        mSaveCorruptedFiles
    ));
  }

  @Override
  public boolean handleException(Throwable t, Set<Throwable> throwablesList) throws Throwable
  {
    // Each handler gets an empty set instead of throwablesList. A handler accepts by returning
    // without throwing, and its boolean result is ignored. For example, if the first four handlers
    // throw and the content handler returns, mCount rises by one and true is returned without
    // trying the rest.
    for (BackupStoreExceptionHandler handler : mHandlers) {
      try
      {
        handler.handleException(t, Collections.<Throwable>emptySet());
      }
      catch (Throwable ignored)
      {
        continue;
      }

      mCount++;
      return true;
    }

    // No handler accepted, so the original exception is rethrown, not any handler's own failure.
    throw t;
  }

  @Override
  public int getCountHandledFiles()
  {
    return mCount;
  }

  @Override
  public long getWrittenSize()
  {
    return mSaveCorruptedFiles.getWrittenSize();
  }

  @Override
  public Set<String> getNewDigests()
  {
    return mContentNotAvailableHandler.getNewDigests();
  }
}
