/*
 * Estimates how many changes a device would receive for one collection, without sending any items.
 * It reads the stored sync state for the given key and collection and applies the time window to
 * it. It then counts every item yielded by the provider's new, modified, deleted and soft-deleted
 * iterators and encodes the total in a Success event. If reading the sync state fails in a known
 * way, it logs the reason, encodes an error status event instead and returns early.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.CollectionEstimateEvent;
import com.jalretia.mobile.v2.as.events.types.ItemEstimateStatus;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProvider;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.jalretia.utils.IteratorAggregator;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public class CollectionEstimateAction implements Action
{
  private final ItemProviderFactory mItemProviderFactory;
  private final String mSyncStateKey;
  private final String mCollectionId;
  private final SyncStateStoreReader mSyncStateStoreReader;
  private final Mailbox mMailbox;
  private final DeviceId mDeviceId;
  private final long mTimeWindow;
  private final OperationContext mOperationContext;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final Context mContext;

  public CollectionEstimateAction(
      SyncStateStoreReader syncStateStoreReader,
      ItemProviderFactory itemProviderFactory,
      String syncStateKey,
      String collectionId,
      Mailbox mailbox,
      DeviceId deviceId,
      long timeWindow,
      OperationContext operationContext,
      MobileLogHelperFactory mobileLogHelperFactory,
      Context context
  )
  {
    mItemProviderFactory = itemProviderFactory;
    mSyncStateKey = syncStateKey;
    mCollectionId = collectionId;
    mSyncStateStoreReader = syncStateStoreReader;
    mMailbox = mailbox;
    mDeviceId = deviceId;
    mTimeWindow = timeWindow;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mContext = context;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }

  @Override
  public void execute(
      AsWriter writer,
      Encoder encoder
  ) throws Exception
  {
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper
        .add("Estimate changes on ")
        .addFolderName("", ItemId.fromString(mCollectionId))
        .add(" for ")
        .addAccountName()
        .info();
    // Declared outside the try so the state read inside it is still available for building the
    // item provider below.
    SyncStateReadable syncStateReadable;
    try
    {
      // The time window is applied to the state read here, so the provider built from it sees that
      // windowed state.
      syncStateReadable = mSyncStateStoreReader
          .readSyncState(
              mMailbox,
              mDeviceId,
              SyncStateKey.fromString(mSyncStateKey),
              ItemId.fromString(mCollectionId)
          )
          .createWithTimeWindow(mTimeWindow);
    } catch (InvalidSyncKeyError ex)
    {
      // A key that cannot be used is the only failure reported as InvalidSyncKey; the two handlers
      // below both report InvalidSyncState.
      mobileLogHelper
          .add("Unable to estimate changes on ")
          .addFolderName("", ItemId.fromString(mCollectionId))
          .add(" for ")
          .addAccountName()
          .add(". Invalid sync state key: ")
          .add(mSyncStateKey)
          .err();
      new CollectionEstimateEvent(ItemEstimateStatus.InvalidSyncKey, mCollectionId).encode(writer, encoder);
      return;
    } catch (UnableToDecodeSyncState ex)
    {
      // Only this handler passes the exception to the log, so a decode failure keeps its cause in
      // the error output.
      mobileLogHelper
          .add("Unable to estimate changes on ")
          .addFolderName("", ItemId.fromString(mCollectionId))
          .add(" for ")
          .addAccountName()
          .add(". Invalid sync state: ")
          .add(mSyncStateKey)
          .err(ex);
      new CollectionEstimateEvent(ItemEstimateStatus.InvalidSyncState, mCollectionId).encode(writer, encoder);
      return;
    } catch (UnableToFindSyncState ex)
    {
      // A sync state that is missing is reported to the client with the same InvalidSyncState
      // status as one that cannot be decoded.
      mobileLogHelper
          .add("Unable to estimate changes on ")
          .addFolderName("", ItemId.fromString(mCollectionId))
          .add(" for ")
          .addAccountName()
          .add(". Cannot find sync state: ")
          .add(mSyncStateKey)
          .err();
      new CollectionEstimateEvent(ItemEstimateStatus.InvalidSyncState, mCollectionId).encode(writer, encoder);
      return;
    }
    ItemProvider itemProvider = mItemProviderFactory.createItemProvider(mMailbox, mOperationContext, syncStateReadable, mContext);
    // The four iterators are chained, so a single loop walks new, modified, deleted and
    // soft-deleted items in that order.
    IteratorAggregator<ItemInfo> it
        = new IteratorAggregator<>(
            itemProvider.newItemsIterator(),
            itemProvider.modifiedItemsIterator(),
            itemProvider.deletedItemsIterator(),
            itemProvider.softdeletedItemsIterator()
    );
    // The estimate is the number of elements the aggregated iterator yields. For example, 3 new, 1
    // modified, 0 deleted and 2 soft-deleted items give 3 + 1 + 0 + 2 = 6.
    int estimate = 0;
    while(it.hasNext())
    {
      estimate++;
      it.next();
    }
    CollectionEstimateEvent collectionEstimateEvent = new CollectionEstimateEvent(
        ItemEstimateStatus.Success,
        syncStateReadable.getFolderId().toString(),
        estimate
    );
    collectionEstimateEvent.encode(writer, encoder);
  }

}
