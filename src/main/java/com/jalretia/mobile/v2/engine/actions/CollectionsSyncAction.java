/*
 * Runs a folder-hierarchy sync for one device: it parses the client's sync key, reads the stored
 * root-folder sync state, and derives a writable state from it. The local and remote updaters then
 * both record folder changes into that same writable state and into one shared
 * CollectionsChangesEvent. The writable state is persisted, and its new key returned, only when
 * its items differ from the original; otherwise the client's original key is sent back. A failed
 * key or state read ends with a single InvalidSynchronization event, while success writes the
 * synced event followed by the changes event.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.core.config.AccountConfigProvider;
import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.CollectionsChangesEvent;
import com.jalretia.mobile.v2.as.events.CollectionsSyncedEvent;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;
import com.jalretia.mobile.v2.engine.actions.utils.FolderIteratorFactory;
import com.jalretia.mobile.v2.engine.actions.utils.LocalCollectionsChangesUpdater;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.RemoteCollectionsChangesUpdater;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.lib.Clock;

public class CollectionsSyncAction implements Action
{
  private final RemoteCollectionsChangesUpdater mRemoteCollectionsChangesUpdater;
  private final LocalCollectionsChangesUpdater  mLocalCollectionsChangesUpdater;
  private final FolderIteratorFactory           mFolderIteratorFactory;
  private final AccountConfigProvider           mAccountConfigProvider;
  private final Clock                           mClock;
  private final DeviceId                        mDeviceId;
  private final Mailbox                         mMailbox;
  /**
   * Sync key exactly as the client sent it. It is parsed only in execute, so a malformed key is
   * answered with an InvalidSynchronization event rather than failing at construction, and this
   * raw text is what gets logged and echoed back.
   */
  private final String                          mSyncStateKey;
  private final OperationContext                mOperationContext;
  private final SyncStateStoreReader            mSyncStateStoreReader;
  private final SyncStateStoreWriter            mSyncStateStoreWriter;
  private final MobileLogHelperFactory          mMobileLogHelperFactory;

  @Inject
  public CollectionsSyncAction(
    final RemoteCollectionsChangesUpdater remoteCollectionsChangesUpdater,
    final LocalCollectionsChangesUpdater localCollectionsChangesUpdater,
    final FolderIteratorFactory folderIteratorFactory,
    final AccountConfigProvider accountConfigProvider,
    final Clock clock,
    final MobileLogHelperFactory mobileLogHelperFactory,
    @Assisted final String syncStateKey,
    @Assisted final DeviceId deviceId,
    @Assisted final Mailbox mailbox,
    @Assisted final OperationContext operationContext,
    @Assisted final SyncStateStoreReader syncStateStoreReader,
    @Assisted final SyncStateStoreWriter syncStateStoreWriter
  )
  {
    mRemoteCollectionsChangesUpdater = remoteCollectionsChangesUpdater;
    mLocalCollectionsChangesUpdater = localCollectionsChangesUpdater;
    mFolderIteratorFactory = folderIteratorFactory;
    mAccountConfigProvider = accountConfigProvider;
    mClock = clock;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mDeviceId = deviceId;
    mMailbox = mailbox;
    mSyncStateKey = syncStateKey;
    mOperationContext = operationContext;
    mSyncStateStoreReader = syncStateStoreReader;
    mSyncStateStoreWriter = syncStateStoreWriter;
  }

  @Override
  public String toString()
  {
    return this.getClass().getSimpleName();
  }

  @Override
  public void execute(
    AsWriter writer, Encoder encoder
  )
    throws Exception
  {
    final MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper.add("Folders synchronization asked for ").addAccountName().info();

    // originalSyncState is kept unchanged so that it can be compared with the writable state after
    // both updaters have run.
    final SyncStateReadable originalSyncState;
    final SyncStateWritable syncState;
    try
    {
      // Parsing and reading sit inside the try, so every key or state failure below takes the same
      // early-exit path.
      final SyncStateKey syncStateKey = SyncStateKey.fromString(mSyncStateKey);
      originalSyncState = mSyncStateStoreReader
        .readSyncState(mMailbox, mDeviceId, syncStateKey, SyncStateKey.ID_FOLDER_ROOT);

      syncState = originalSyncState.createWritableSyncState(mClock);
    }
    catch (InvalidSyncKeyError ex)
    {
      // Each of the three failures logs, answers with InvalidSynchronization carrying the client's
      // key, and returns before any updater runs, so no changes event is written.
      mobileLogHelper
        .add("Unable to synchronize folders for ").addAccountName()
        .add(". Invalid sync state key: ")
        .add(mSyncStateKey)
        .err(ex);

      new CollectionsSyncedEvent(mSyncStateKey, CollectionsSyncStatus.InvalidSynchronization)
        .encode(writer, encoder);
      return;
    }
    catch (UnableToDecodeSyncState ex)
    {
      mobileLogHelper
        .add("Unable to synchronize folders for ").addAccountName()
        .add(". Invalid sync state: ")
        .add(mSyncStateKey)
        .err(ex);

      new CollectionsSyncedEvent(mSyncStateKey, CollectionsSyncStatus.InvalidSynchronization)
        .encode(writer, encoder);
      return;
    }
    catch (UnableToFindSyncState ex)
    {
      // Unlike the other two cases, this log entry carries only the message and no exception.
      mobileLogHelper
        .add("Unable to synchronize folders for ").addAccountName()
        .add(". Unable to find sync state: ")
        .add(mSyncStateKey)
        .err();

      new CollectionsSyncedEvent(mSyncStateKey, CollectionsSyncStatus.InvalidSynchronization)
        .encode(writer, encoder);
      return;
    }

    // One event collects added, updated and deleted folders from both updaters. The local updater
    // runs first and the remote one second, and both mutate syncState.
    final CollectionsChangesEvent collectionsChangesEvent = new CollectionsChangesEvent();
    mLocalCollectionsChangesUpdater.update(
      mFolderIteratorFactory.createLocalFolderIterator(mMailbox, mOperationContext),
      syncState,
      collectionsChangesEvent
    );
    // The remote iterator also needs the account config, and the remote updater additionally gets
    // the account id.
    mRemoteCollectionsChangesUpdater.update(
      mFolderIteratorFactory
        .createRemoteFolderIterator(mMailbox, mOperationContext, mAccountConfigProvider.getAccountConfig(mMailbox)),
      syncState,
      collectionsChangesEvent,
      mMailbox.getAccountId()
    );

    final SyncStateKey key;
    // Only a changed state is stored. With changes, the new key is persisted, logged and returned.
    // With none, nothing is written and the client receives its original key again.
    if (syncState.itemsHasChanged(originalSyncState))
    {
      key = syncState.key();
      mSyncStateStoreWriter.writeSyncState(mMailbox, mDeviceId, syncState);
      logChangedCollections(collectionsChangesEvent);
    }
    else
    {
      key = originalSyncState.key();
    }

    // The status event is written first and the change list second; the changes event is encoded
    // in both branches.
    new CollectionsSyncedEvent(key.toString(), CollectionsSyncStatus.Success).encode(writer, encoder);
    collectionsChangesEvent.encode(writer, encoder);
  }

  /**
   * Builds a single log line from the non-empty added, updated and deleted lists and emits it once
   * at info. The second and third segments start with a space so the pieces read as one line. If
   * all three lists are empty, info() still runs with no segments added.
   */
  private void logChangedCollections(CollectionsChangesEvent collectionsChangesEvent)
  {
    final MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    if (!collectionsChangesEvent.getAddedList().isEmpty())
    {
      mobileLogHelper
        .add("Folders to be add: ")
        .addList(collectionsChangesEvent.getAddedList());
    }
    if (!collectionsChangesEvent.getUpdatedList().isEmpty())
    {
      mobileLogHelper
        .add(" Folders to be update: ")
        .addList(collectionsChangesEvent.getUpdatedList());
    }
    if (!collectionsChangesEvent.getDeletedList().isEmpty())
    {
      mobileLogHelper
        .add(" Folders to be delete: ")
        .addList(collectionsChangesEvent.getDeletedList());
    }
    mobileLogHelper.info();
  }
}
