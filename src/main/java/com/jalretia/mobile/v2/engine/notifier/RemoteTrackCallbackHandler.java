/*
 * Answers a device's request to track folders for a remote account. On first registration it
 * computes notable mailbox changes and, if there are any, gives them to the receiver and reports
 * them to the source account's server. With no changes, or when already registered, it looks for
 * collections whose latest sync state is partial and reports those at once. Only when no
 * collection is partial does it register a RemoteChangeObserver with the ChangesPublisher, keyed
 * by mailbox account id and device id and bounded by the heartbeat. The device id and both account
 * ids are taken from the context once, in the constructor.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.NotableChangesProcessor;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Mailbox;

public class RemoteTrackCallbackHandler implements TrackCallbackHandler
{
  private final NotableChangesProcessor    mNotableChangesProcessor;
  private final SyncStateStoreReader       mSyncStateStoreReader;
  private final ChangesPublisher           mChangesPublisher;
  private final RemoteChangesReporter      mRemoteChangesReporter;

  private final Mailbox                    mMailbox;
  private final DeviceId                   mDeviceId;
  private final List<ItemId>               mFolderInfoList;
  private final long                       mHeartbeat;
  private final String                     mSourceAccountId;
  private final String                     mRemoteAccountId;
  private       Context                    mContext;

  @Inject
  public RemoteTrackCallbackHandler(
    NotableChangesProcessor notableChangesProcessor,
    SyncStateStoreReader syncStateStoreReader,
    ChangesPublisher changesPublisher,
    RemoteChangesReporter remoteChangesReporter,
    @Assisted Mailbox mailbox,
    @Assisted List<ItemId> folderInfoList,
    @Assisted long heartbeat,
    @Assisted Context context )
  {
    mNotableChangesProcessor = notableChangesProcessor;
    mSyncStateStoreReader = syncStateStoreReader;
    mChangesPublisher = changesPublisher;
    mRemoteChangesReporter = remoteChangesReporter;

    mMailbox = mailbox;
    // The same DeviceId instance is passed to reports, sync-state reads and the ObserverKey.
    mDeviceId = new DeviceId( context.getDeviceId() );
    mFolderInfoList = folderInfoList;
    mHeartbeat = heartbeat;
    // The source account is the context's account and the remote one is its target account;
    // reports carry both ids.
    mSourceAccountId = context.getAccount().getId();
    mRemoteAccountId = context.getTargetAccount().getId();
    mContext = context;
  }

  @Override
  public void onFirstRegistration( ChangesCollector.ChangesCollectorOnFirstReceiver receiver ) throws Exception
  {
    List<ItemId> notableChanges = mNotableChangesProcessor.getMailboxChanges(
      mMailbox,
      mDeviceId,
      mFolderInfoList,
      mContext
    );

    // An empty result goes through the already-registered path, so partial sync states are still
    // checked before any observer is registered.
    if( notableChanges.isEmpty() )
    {
      onAlreadyRegistered();
      return;
    }
    // The local receiver is notified before the remote report, which may block on network I/O.
    receiver.notifyFilteredChanges( notableChanges );
    mRemoteChangesReporter.reportChanges( mSourceAccountId, mRemoteAccountId, mDeviceId, notableChanges );
  }

  @Override
  public void onAlreadyRegistered() throws Exception
  {
    List<ItemId> partiallySyncedCollections = checkPartialSyncStates( mMailbox, mDeviceId, mFolderInfoList );
    if( !partiallySyncedCollections.isEmpty() )
    {
      // Partial collections are reported immediately, and no observer is registered in this case.
      mRemoteChangesReporter.reportChanges( mSourceAccountId, mRemoteAccountId, mDeviceId, partiallySyncedCollections );
    }
    else
    {
      // Any later change reaches the observer through the publisher and is reported for the same
      // two accounts and device.
      mChangesPublisher.register(
        new ObserverKey( mMailbox.getAccountId(), mDeviceId ),
        new RemoteChangeObserver(
          mRemoteChangesReporter,
          mSourceAccountId,
          mRemoteAccountId,
          mDeviceId,
          mFolderInfoList ),
        mHeartbeat );
    }
  }

  /**
   * Returns the folders whose most recent sync state is partially synchronized. For example,
   * folders A, B and C, where only B is partial and C's state throws, yield [B]. An empty input
   * yields an empty list, which leads to observer registration.
   */
  private List<ItemId> checkPartialSyncStates( Mailbox mailbox, DeviceId deviceId, List<ItemId> folderInfoList )
  {
    List<ItemId> partialSyncedCollections = new ArrayList<>();
    for( ItemId folderInfo : folderInfoList )
    {
      // The lookup uses a fresh ItemId built from the folder's item id, while the result keeps the
      // original entry.
      ItemId itemId = new ItemId( folderInfo.getItemId() );
      try
      {
        SyncStateReadable syncState = mSyncStateStoreReader.readMostRecentSyncState(
          mailbox,
          deviceId,
          itemId
        );

        if( syncState.isPartiallySynchronized() )
        {
          partialSyncedCollections.add( folderInfo );
        }
      }
      catch(Exception ex)
      {
        // a collection whose sync state cannot be read is skipped
      }
    }
    return partialSyncedCollections;
  }
}
