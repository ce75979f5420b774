/*
 * Decides which folders of a device to report as changed. For each folder, the most recent sync
 * state for the mailbox, device and folder is read through SyncStateStoreReader. A folder whose
 * state cannot be read is logged at debug level and skipped, while a partially synchronized folder
 * is always reported. filterFoldersWithChanges tests a supplied list of item changes against a
 * per-folder filter from PingFilterFactory, whereas getMailboxChanges asks an ItemProvider for
 * new, modified or deleted items. Both methods return the reported folders in input order, and the
 * collaborators are only read, which lets one singleton serve all callers.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.UnableToDecodeSyncState;
import com.jalretia.lib.Error.UnableToFindSyncState;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProvider;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.mobile.v2.engine.itemprovider.PingFilterFactory;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.jalretia.utils.IteratorAggregator;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.ItemChange;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.Filter;

@Singleton
public class NotableChangesProcessor
{
  private final SyncStateStoreReader  mSyncStateStoreReader;
  private final PingFilterFactory     mPingFilterFactory;
  private final ItemProviderFactory   mItemProviderFactory;

  @Inject
  public NotableChangesProcessor(
    SyncStateStoreReader syncStateStoreReader,
    PingFilterFactory pingItemsFilterFactory,
    ItemProviderFactory itemProviderFactory)
  {
    mSyncStateStoreReader = syncStateStoreReader;
    mPingFilterFactory = pingItemsFilterFactory;
    mItemProviderFactory = itemProviderFactory;
  }

  /**
   * A folder is reported when at least one change in the shared list passes its filter; only
   * whether a first match exists is checked. The same changes list is iterated once per folder, so
   * it must allow repeated iteration, and an empty list reports only partially synchronized
   * folders.
   */
  public List<ItemId> filterFoldersWithChanges(
    final Mailbox mailbox,
    final DeviceId deviceId,
    List<ItemChange> changes,
    List<ItemId> folderInfoList,
    Context context)
  {
    List<ItemId> notableChanges = new ArrayList<ItemId>();

    for (ItemId folderInfo : folderInfoList)
    {
      SyncStateReadable syncState;
      try {
        syncState = retrieveLastSyncState(mailbox, deviceId, folderInfo);
      } catch(Exception ex) {
        ZELog.mobile.debug("Cannot find last sync state for " +
                    mailbox.getAccountId() + ", " +
                    deviceId.getCompleteDeviceId() + ", " +
                    folderInfo);
        continue;
      }

      if (syncState.isPartiallySynchronized()) {
        notableChanges.add(folderInfo);
      }
      else {
        // Each folder gets its own filter, built from its own sync state with a new operation
        // context.
        Filter<ItemChange> filterChanges = mPingFilterFactory.buildInterestingItemsFilter(mailbox,
                                                                                          syncState,
                                                                                          mailbox.newOperationContext(), context);
        FilteredIterator<ItemChange>
          changesIterator =
          new FilteredIterator<ItemChange>(filterChanges, changes.iterator());
        if (changesIterator.hasNext()) {
          notableChanges.add(folderInfo);
        }
      }
    }

    return notableChanges;
  }

  /**
   * Instead of using a supplied change list, this compares the mailbox against each folder's sync
   * state through an ItemProvider. A folder is reported when any new, modified or deleted item
   * exists.
   */
  public List<ItemId> getMailboxChanges(
    final Mailbox mailbox,
    final DeviceId deviceId,
    List<ItemId> folderInfoList,
    Context context)
  {
    List<ItemId> notableChanges = new ArrayList<ItemId>();

    for ( ItemId folderInfo : folderInfoList)
    {
      SyncStateReadable syncState;
      try {
        syncState = retrieveLastSyncState(mailbox, deviceId, folderInfo);
      } catch(Exception ex) {
        ZELog.mobile.debug("Cannot find last sync state for " +
                    mailbox.getAccountId() + ", " +
                    deviceId.getCompleteDeviceId() + ", " +
                    folderInfo);
        continue;
      }

      if( syncState.isPartiallySynchronized() )
      {
        notableChanges.add(folderInfo);
      }
      else
      {
        ItemProvider itemProvider = mItemProviderFactory.createItemProvider(mailbox,
                                                                            mailbox.newOperationContext(),
                                                                            syncState,
                                                                            context);
        // The three iterators are chained, so hasNext is true if any one of them has an item; for
        // example, no new or modified items but one deletion still reports the folder.
        IteratorAggregator<ItemInfo> it = new IteratorAggregator<ItemInfo>(itemProvider.newItemsIterator(),
                                                                           itemProvider.modifiedItemsIterator(),
                                                                           itemProvider.deletedItemsIterator());
        if( it.hasNext() )
        {
          notableChanges.add(folderInfo);
        }
      }
    }

    return notableChanges;
  }

  /**
   * Reads the latest stored sync state for the mailbox, device and folder. Both checked exceptions
   * reach the callers, which log them and skip the folder.
   */
  private SyncStateReadable retrieveLastSyncState(Mailbox mailbox,
                                                  DeviceId deviceId,
                                                  ItemId folderId)
    throws UnableToDecodeSyncState, UnableToFindSyncState
  {
    return mSyncStateStoreReader.readMostRecentSyncState(mailbox, deviceId, folderId);
  }
}
