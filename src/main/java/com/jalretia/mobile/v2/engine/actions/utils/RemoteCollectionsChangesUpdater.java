/*
 * Compares the folders reached through mountpoints with the sync state and reports the differences
 * as collection events. update fetches the remote folders and emits an update when a folder's
 * sequence changed or an add when the folder is new. It writes those folders into the sync state,
 * then emits deletes for mountpoint entries in the state that are no longer present.
 * isFolderHierarchyChanged runs the same comparison without writing and stops at the first
 * difference. Only sync-state ids that have a mountpoint take part in the delete check.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.events.CollectionsChangesEvent;
import com.jalretia.mobile.v2.as.events.types.CollectionType;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.mobile.v2.engine.utils.ActivesyncType;
import com.jalretia.mobile.v2.engine.utils.SyncFolderData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Folder;
import org.openzal.zal.ItemStatus;
import org.openzal.zal.Mountpoint;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Filter;

@Singleton
public class RemoteCollectionsChangesUpdater
{
  /**
   * A parent equal to this id is reported to the client as "0" by getParent.
   */
  private static final ItemId ITEM_ID = new ItemId( 1 );

  private final RemoteFolderRetriever mRemoteFolderRetriever;

  @Inject
  public RemoteCollectionsChangesUpdater(
      RemoteFolderRetriever remoteFolderRetriever )
  {
    mRemoteFolderRetriever = remoteFolderRetriever;
  }

  public void update(
      @NotNull Iterator<Folder> remoteFolderIterator, @NotNull SyncStateWritable syncState,
      @NotNull CollectionsChangesEvent collectionsEvent,
      @NotNull String accountId
  )
  {
    // getFolderSet wraps a ZxError in a RuntimeException, so a fetch failure aborts update before
    // any event is emitted.
    Set<SyncFolderData> folderDataSet = getFolderSet( remoteFolderIterator, accountId );
    Set<ItemId> folderItemIdSet = new HashSet<ItemId>(folderDataSet.size());

    for(SyncFolderData folder: folderDataSet )
    {
      CollectionType type = ActivesyncType.folderType( folder.getId(), folder.getDefaultView() );
      folderItemIdSet.add( folder.getId() );
      if(syncState.hasItem( folder.getId() ))
      {
        ItemStatus item = syncState.getItem(folder.getId());
        // When the sequences are equal, continue skips addItem, so an unchanged folder's state
        // entry is left as it was.
        if ( folder.getSequence() != item.sequence )
        {
          collectionsEvent.collectionUpdated(
              folder
                  .getId()
                  .toString(),
              folder.getName(),
              getParent(folder),
              type
          );
        }
        else
        {
          continue;
        }
      }
      else
      {
        collectionsEvent.collectionAdded(
            folder.getId().toString(), folder.getName(),
            getParent( folder ), type
        );
      }
      // The sequence is stored in both slots of the state entry for new and changed folders.
      syncState.addItem(
        folder.getId(), folder.getSequence(), folder.getSequence()
      );
    }

    // Removals are collected and applied after the loop, so the state is not changed while its key
    // set is being iterated.
    Set<ItemId> removedItemList = new HashSet<>();

    Iterator<ItemId> syncStateItemIterator = createSyncStateIterator( syncState );

    while(syncStateItemIterator.hasNext())
    {
      ItemId itemId = syncStateItemIterator.next();

      if(!folderItemIdSet.contains(itemId))
      {
        collectionsEvent.collectionDeleted(itemId.toString());
        removedItemList.add( itemId );
      }
    }

    for(ItemId removedItem: removedItemList)
    {
      syncState.removeItem( removedItem );
    }
  }

  @NotNull
  private Set<SyncFolderData> getFolderSet(
      @NotNull Iterator<Folder> remoteFolderIterator,
      @NotNull String requestAccountId
  )
  {
    Set<SyncFolderData> remoteFolderSet = new HashSet<SyncFolderData>();

    while(remoteFolderIterator.hasNext())
    {
      Mountpoint remoteFolder = remoteFolderIterator.next().toMountpoint();
      try
      {
        remoteFolderSet.addAll(
            mRemoteFolderRetriever.getRemoteFolderForAccount(
                remoteFolder, requestAccountId
            ) );
      }
      catch ( ZxError zxError )
      {
        throw new RuntimeException( zxError );
      }
    }

    return remoteFolderSet;
  }

  @NotNull
  private Iterator<ItemId> createSyncStateIterator( @NotNull SyncStateReadable syncState )
  {
    // filterOut returns true for ids without a mountpoint, so only mountpoint-backed ids are
    // checked for deletion.
    return new FilteredIterator<>(
      new Filter<ItemId>()
      {
        @Override
        public boolean filterOut( ItemId itemInfo )
        {
          if (itemInfo.hasMountpoint())
          {
            return false;
          }
          else
          {
            return true;
          }
        }

        @Override
        public void setChildFilter( Filter<ItemId> filter )
        {

        }
      }, syncState.getItems().keySet().iterator()
    );
  }

  private String getParent( SyncFolderData folder )
  {
    // For example, a folder whose parent id equals ITEM_ID gets parent "0"; any other parent is
    // sent as its id string.
    ItemId id = folder.getParent();
    if(id.equals(ITEM_ID))
    {
      return "0";
    }
    return id.toString();
  }

  public boolean isFolderHierarchyChanged(
      @NotNull Iterator<Folder> remoteFolderIterator,
      @NotNull SyncStateReadable syncState, String accountId )
  {

    Set<SyncFolderData> folderDataSet;
    try
    {
      // Unlike update, any fetch failure here is logged and reported as no change.
      folderDataSet = getFolderSet( remoteFolderIterator, accountId );
    }
    catch( Exception e )
    {
      ZELog.mobile.warn( Utils.exceptionToString( e ) );
      return false;
    }
    Set<ItemId> folderItemIdSet = new HashSet<ItemId>();
    for(SyncFolderData folder: folderDataSet )
    {
      folderItemIdSet.add( folder.getId() );
      ItemStatus item;
      if(syncState.hasItem( folder.getId() ))
      {
        item = syncState.getItem(folder.getId());
        // Any sequence mismatch or unknown folder ends the check at once with true.
        if ( folder.getSequence() != item.sequence )
        {
          return true;
        }
      }
      else
      {
        return true;
      }
    }

    Iterator<ItemId> syncStateFolders = createSyncStateIterator( syncState );
    while(syncStateFolders.hasNext())
    {
      ItemId itemId = syncStateFolders.next();
      if(!folderItemIdSet.contains(itemId))
      {
        return true;
      }
    }
    return false;
  }
}
