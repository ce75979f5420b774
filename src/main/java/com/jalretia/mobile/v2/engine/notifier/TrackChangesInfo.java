/*
 * Holds the state of one tracking registration: expiry time, tracked folders, accumulated changed
 * folders and the request context. Changed folders are kept in a set, so repeated reports of a
 * folder collapse into one entry. getFolderChanged returns a new list copy in unspecified order.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openzal.zal.lib.Clock;

public class TrackChangesInfo
{
  private long mExpiringDate;
  private List<ItemId> mFolderToTrack;
  private Set<ItemId>         mFolderChanged;
  private Context      mContext;

  public TrackChangesInfo(
    long expiringDate,
    List<ItemId> folderToTrack,
    Context context )
  {
    mExpiringDate = expiringDate;
    mFolderToTrack = folderToTrack;
    mContext = context;
    mFolderChanged = new HashSet<>( 64 );
  }

  public List<ItemId> getFolderChanged()
  {
    return new ArrayList<>( mFolderChanged );
  }

  public void setExpiringDate( long expiringDate )
  {
    mExpiringDate = expiringDate;
  }

  public boolean isExpired( Clock clock )
  {
    // Equality counts as expired: with an expiry of 1000, a clock at 1000 returns true.
    return clock.now() >= mExpiringDate;
  }

  public boolean isFoldersChanged( List<ItemId> folderInfoList )
  {
    // True only when the given list contains a folder not already tracked. Tracking [A, B], a
    // request for [A] gives false and a request for [A, C] gives true.
    return !mFolderToTrack.containsAll( folderInfoList );
  }

  public void setFoldersToTrack( List<ItemId> folderList )
  {
    mFolderToTrack = folderList;
  }

  public List<ItemId> getFoldersToTrack()
  {
    // Returns the stored list itself, not a copy.
    return mFolderToTrack;
  }

  public void clearChanges( ItemId folderId )
  {
    mFolderChanged.remove( folderId );
  }

  public void addChangedFolders( List<ItemId> folders )
  {
    mFolderChanged.addAll( folders );
  }

  public void removeRemoteFolders( List<ItemId> folders )
  {
    Iterator<ItemId> it = mFolderChanged.iterator();
    while( it.hasNext() )
    {
      ItemId current = it.next();
      // Only mountpoint entries in the given list are dropped; local folders stay even if listed.
      if( current.hasMountpoint() && folders.contains( current ) )
      {
        it.remove();
      }
    }
  }

  public Context getContext()
  {
    return mContext;
  }
}
