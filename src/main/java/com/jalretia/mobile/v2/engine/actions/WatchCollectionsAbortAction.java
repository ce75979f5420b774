/*
 * Cancels a pending change watch for one account and device. The constructor, filled in by
 * assisted injection, builds the observer key. execute turns the requested collection IDs into
 * item IDs and asks the changes publisher to abort the watch for them. It logs only when the
 * publisher reports an abort, and nothing is written to the response.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.notifier.ChangesPublisher;
import com.jalretia.mobile.v2.engine.notifier.ObserverKey;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class WatchCollectionsAbortAction implements Action
{
  private final Provisioning             mProvisioning;
  private final ChangesPublisher mChangePublisher;
  private final List<SyncCollection> mSyncCollections;
  private final ObserverKey mObserverKey;

  @Inject
  public WatchCollectionsAbortAction(
      final Provisioning provisioning,
      final ChangesPublisher changePublisher,
      @Assisted("accountId") final String accountId,
      @Assisted("deviceId") final String deviceId,
      @Assisted("syncCollection") final List<SyncCollection> syncCollections
  )
  {
    mProvisioning = provisioning;
    mChangePublisher = changePublisher;
    mSyncCollections = syncCollections;
    mObserverKey = new ObserverKey(accountId, new DeviceId(deviceId));

  }
  @Override
  public void execute(AsWriter doc, Encoder encoder) throws Exception
  {
    List<ItemId> collectionList = new ArrayList<>();
    // A collection ID for which ItemId.fromString throws IllegalArgumentException is dropped. The
    // list passed on may therefore be shorter than the request, or empty.
    for (final SyncCollection collection : mSyncCollections) {
      try {
        collectionList.add(ItemId.fromString(collection.getCollectionId()));
      }
      catch (IllegalArgumentException ignored)
      {
        //Skip collection ids that are not item ids
      }
    }

    if( mChangePublisher.abort(mObserverKey, collectionList) ) {
      // The account lookup only serves the log line. If it returns null, the raw account ID is
      // logged instead.
      Account account = mProvisioning.getAccountById( mObserverKey.getAccountId() );
      ZELog.mobile.info("Aborted pending ping for " + (account != null ? account.getName() : mObserverKey.getAccountId() ));
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
