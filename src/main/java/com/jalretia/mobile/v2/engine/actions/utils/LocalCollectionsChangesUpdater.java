/*
 * Compares the folders currently in a mailbox with the folder entries stored in a device sync
 * state. One method only answers whether anything differs; the other reports each added, updated
 * and deleted folder to a change event and rewrites the sync state to match. A folder counts as
 * changed when it is missing from the state or its sequence differs from the stored one; a stored
 * id absent locally counts as deleted. Stored ids that carry a mountpoint are excluded from the
 * deletion check in both methods.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.mobile.v2.as.events.CollectionsChangesEvent;
import com.jalretia.mobile.v2.as.events.types.CollectionType;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.mobile.v2.engine.utils.ActivesyncType;
import com.jalretia.mobile.v2.engine.utils.SyncFolderData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Folder;
import org.openzal.zal.ItemStatus;
import org.openzal.zal.lib.Filter;

public class LocalCollectionsChangesUpdater
{
  /**
   * A parent equal to this id is reported to the device as "0".
   */
  private final static ItemId ITEM_ID = new ItemId( 1 );

  /**
   * Stops at the first difference, so it never walks the whole set once a change is found, and it
   * never writes to the state.
   */
  public boolean isFolderHierarchyChanged( Iterator<Folder> localFolderIterator, SyncStateReadable syncState )
  {
    Set<SyncFolderData> folderDataSet = getFolderSet( localFolderIterator );

    // iterator from SyncStateReadable could reference a folder that no longer exists

    HashSet<ItemId> folderItemIdSet = new HashSet<>();

    for (SyncFolderData folder : folderDataSet)
    {
      folderItemIdSet.add( folder.getId() );

      // A folder unknown to the state, or with a different sequence, is a change.
      if( syncState.hasItem( folder.getId() ) )
      {
        ItemStatus status = syncState.getItem( folder.getId() );
        if (folder.getSequence() == status.sequence)
        {
          continue;
        }
      }
      return true;
    }

    // Second pass finds stored folders that no longer exist locally.
    Iterator<ItemId> syncStateFolders = createSyncStateIterator(syncState);

    while ( syncStateFolders.hasNext() )
    {
      if( !folderItemIdSet.contains(syncStateFolders.next()) )
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Local folders are walked from a HashSet, so events come out in hash order, not the iterator's
   * order.
   */
  public void update( Iterator<Folder> localFolderIterator, SyncStateWritable syncState, CollectionsChangesEvent collectionsChangesEvent )
  {
    Set<SyncFolderData> folderDataSet = getFolderSet( localFolderIterator );

    Set<ItemId> folderItemIdSet = new HashSet<>( folderDataSet.size() );
    for( SyncFolderData folder : folderDataSet )
    {
      CollectionType type = ActivesyncType.folderType( folder.getId(), folder.getDefaultView() );

      folderItemIdSet.add( folder.getId() );

      if( syncState.hasItem( folder.getId() ) )
      {
        ItemStatus status = syncState.getItem( folder.getId() );

        // An unchanged sequence emits no event and skips the state write below.
        if( folder.getSequence() == status.sequence )
        {
          continue;
        }

        collectionsChangesEvent.collectionUpdated(
          folder.getId().toString(),
          folder.getName(),
          getParent( folder ),
          type );
      }
      else
      {
        collectionsChangesEvent.collectionAdded(
          folder.getId().toString(),
          folder.getName(),
          getParent( folder ),
          type );
      }

      // Records the current sequence so the next comparison sees this folder as unchanged.
      syncState.addItem( folder.getId(), folder.getSequence(), folder.getSequence() );
    }

    List<ItemId> toBeRemoved = new LinkedList<>();
    Iterator<ItemId> syncStateItemIterator = createSyncStateIterator( syncState );
    while( syncStateItemIterator.hasNext() )
    {
      ItemId itemId = syncStateItemIterator.next();

      if( !folderItemIdSet.contains( itemId ) )
      {
        collectionsChangesEvent.collectionDeleted( itemId.toString() );

        // the sync state must not be modified while iterating over it,
        // so the items to remove are collected first
        toBeRemoved.add( itemId );
      }
    }

    for( ItemId itemId : toBeRemoved )
    {
      syncState.removeItem( itemId );
    }
  }

  private Set<SyncFolderData> getFolderSet( Iterator<Folder> folderIterator )
  {
    Set<SyncFolderData> folderList = new HashSet<SyncFolderData>();

    while (folderIterator.hasNext())
    {
      Folder folder = folderIterator.next();
      folderList.add( new SyncFolderData( folder ) );
    }

    return folderList;
  }

  private Iterator<ItemId> createSyncStateIterator( SyncStateReadable syncState )
  {
    // Ids with a mountpoint are marked to be filtered out, so the deletion checks never report or
    // remove them.
    return new FilteredIterator<>( new Filter<ItemId>()
    {
      @Override
      public boolean filterOut( ItemId itemInfo )
      {
        if( itemInfo.hasMountpoint() )
        {
          return true;
        }
        return false;
      }

      @Override
      public void setChildFilter( Filter<ItemId> filter )
      {

      }
    }, syncState.getItems().keySet().iterator() );
  }

  private String getParent( SyncFolderData folder )
  {
    ItemId id = folder.getParent();
    // Example: a folder whose parent is ItemId(1) reports "0"; any other parent reports its own id
    // string.
    return id.equals( ITEM_ID ) ? "0" : id.toString();
  }

}
