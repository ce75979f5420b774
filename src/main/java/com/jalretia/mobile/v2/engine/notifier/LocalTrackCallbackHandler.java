/*
 * Decides how a local push request for a set of folders is answered. onFirstRegistration looks for
 * notable changes in folders without a mountpoint; if it finds any, it passes them to the
 * collector's receiver and writes the report. If it finds none, it falls through to
 * onAlreadyRegistered. onAlreadyRegistered reports any non-mountpoint folder whose latest sync
 * state is partial. Otherwise it registers a LocalChangesObserver with the changes publisher under
 * the account id and device id, using the heartbeat as the timeout in seconds.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ReportCollectionChangesAction;
import com.jalretia.mobile.v2.engine.actions.utils.NotableChangesProcessor;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Mailbox;

public class LocalTrackCallbackHandler implements TrackCallbackHandler
{
  private final NotableChangesProcessor        mNotableChangesProcessor;
  private final SyncStateStoreReader           mSyncStateStoreReader;
  private final ChangesPublisher               mChangesPublisher;
  private final Context                        mContext;
  private final Mailbox                        mMailbox;
  private final List<ItemId> mFolderInfoList;
  private final ReportCollectionChangesAction  mReportAction;
  private final Action                         mTimeoutAction;
  private final AsWriter                       mWriter;
  private final Encoder                        mEncoder;
  private final long                           mHeartbeat;

  @Inject
  public LocalTrackCallbackHandler(
    NotableChangesProcessor notableChangesProcessor,
    SyncStateStoreReader syncStateStoreReader,
    ChangesPublisher changesPublisher,
    @Assisted Context context,
    @Assisted Mailbox mailbox,
    @Assisted List<ItemId> folderInfoList,
    @Assisted ReportCollectionChangesAction reportAction,
    @Assisted Action timeoutAction,
    @Assisted AsWriter writer,
    @Assisted Encoder encoder,
    @Assisted long heartbeat
  )
  {
    mNotableChangesProcessor = notableChangesProcessor;
    mSyncStateStoreReader = syncStateStoreReader;
    mChangesPublisher = changesPublisher;
    mContext = context;
    mMailbox = mailbox;
    mFolderInfoList = folderInfoList;
    mReportAction = reportAction;
    mTimeoutAction = timeoutAction;
    mWriter = writer;
    mEncoder = encoder;
    mHeartbeat = heartbeat;
  }

  @Override
  public void onFirstRegistration( ChangesCollector.ChangesCollectorOnFirstReceiver receiver ) throws Exception
  {
    // Folders with a mountpoint are left out of the change scan, while onAlreadyRegistered and the
    // observer still receive the full folder list.
    List<ItemId> localFolderInfoList = new ArrayList<ItemId>();
    for( ItemId folderId : mFolderInfoList )
    {
      if ( !folderId.hasMountpoint() )
      {
        localFolderInfoList.add( folderId );
      }
    }

    List<ItemId> notableChanges =
            mNotableChangesProcessor.getMailboxChanges(
      mMailbox,
      new DeviceId(
              mContext.getDeviceId()
      ),
      localFolderInfoList,
              mContext
    );

    if ( notableChanges.isEmpty() )
    {
      // No notable changes means the same path as a repeat registration: the partial sync check
      // first, then waiting on the publisher.
      onAlreadyRegistered();
      return;
    }

    // The receiver is given the same list that is reported, and it gets it before the report is
    // written.
    receiver.notifyFilteredChanges( notableChanges );

    mReportAction.changesToReport( notableChanges );
    mReportAction.execute( mWriter, mEncoder );
  }

  @Override
  public void onAlreadyRegistered() throws Exception
  {
    List<ItemId> partiallySyncedCollections = checkPartialSyncStates(
      mMailbox,
      new DeviceId(
              mContext.getDeviceId()
      ),
      mFolderInfoList
    );

    // Partially synced collections are reported straight away, and no observer is registered in
    // that case.
    if ( !partiallySyncedCollections.isEmpty() )
    {
      mReportAction.changesToReport( partiallySyncedCollections );
      mReportAction.execute( mWriter, mEncoder );
      return;
    }

    // The publisher stores observers by this key, so a new registration from the same account and
    // device aborts the earlier one.
    mChangesPublisher.register(
      new ObserverKey(
              mContext.getAccount().getId(),
              new DeviceId(
                      mContext.getDeviceId()
              )
      ),
      new LocalChangesObserver( mContext, mReportAction, mTimeoutAction, mFolderInfoList, mWriter, mEncoder ),
      mHeartbeat
    );
  }

  private List<ItemId> checkPartialSyncStates( Mailbox mailbox, DeviceId deviceId, List<ItemId> folderInfoList )
  {
    List<ItemId> partialSyncedCollections = new ArrayList<ItemId>();
    for ( ItemId folderInfo : folderInfoList )
    {
      if ( folderInfo.hasMountpoint() )
      {
        continue;
      }

      try
      {
        // Only the most recent sync state of each folder is checked.
        SyncStateReadable syncState =
                mSyncStateStoreReader.readMostRecentSyncState( mailbox, deviceId, folderInfo );
        if ( syncState.isPartiallySynchronized() )
        {
          partialSyncedCollections.add( folderInfo );
        }
      }
      catch ( Exception e )
      {
        // A folder whose sync state cannot be read is skipped, as if it were not partially synced.
        continue;
      }
    }
    return partialSyncedCollections;
  }
}
