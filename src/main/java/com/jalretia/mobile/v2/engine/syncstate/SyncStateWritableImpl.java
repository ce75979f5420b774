/*
 * Holds the writable sync state of one folder: item statuses keyed by ItemId, a set of bad items,
 * the last commit string, a sequence, a time window and the supported-sync settings. The map and
 * set passed to a constructor are stored without copying, so addItem, removeItem, addBadItem and
 * resetBadItems change the caller's collections in place, while getItems and getBadItems hand out
 * read-only views of them. Only the second constructor can record an original readable state;
 * hasOriginal gates originalKey and getOriginalState, which throw without one, and also blocks
 * setSupportedSync. Equality and hashing use just folder type, bad items, items, key and commit,
 * so sequence, time window, last modification, partial flag and supported syncs never affect them.
 */
package com.jalretia.mobile.v2.engine.syncstate;

import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.ItemStatus;
import org.openzal.zal.lib.Clock;

public class SyncStateWritableImpl implements SyncStateWritable
{
  private final SyncStateKey mKey;
  private final Map<ItemId, ItemStatus> mItemStatusMap;
  private final Set<ItemId>             mBadItems;
  private final long          mLastModification;
  private       boolean       mIsPartiallySynchronized;
  private final byte                  mFolderType;
  /**
   * Must be non-null: resetBadItems, equals and hashCode all call methods on it directly.
   */
  private       String                mLastJalretiaCommit;
  private final SyncStateReadable     mOriginalState;
  private       int                   mSequence;
  private       long                  mTimeWindow;
  /**
   * True only when the last setSequence call found the stored sequence still at 0.
   */
  private boolean       mFirstOptmizedQuery = false;
  /**
   * Both constructors overwrite this default with their argument.
   */
  private SupportedSync mSupportedSyncs     = new SupportedSync();

  public SyncStateWritableImpl(
    SyncStateKey key,
    Map<ItemId, ItemStatus> itemStatusMap,
    Set<ItemId> badItems,
    byte folderType,
    String lastJalretiaCommit,
    int sequence,
    long lastModification,
    SupportedSync supportedSyncs
  )
  {
    mKey = key;
    mItemStatusMap =
      itemStatusMap;
    mBadItems = badItems;
    mFolderType = folderType;
    mLastJalretiaCommit = lastJalretiaCommit;
    mSequence = sequence;
    mLastModification = lastModification;
    mIsPartiallySynchronized = false;
    // With no original state, hasOriginal returns false and setSupportedSync is allowed to replace
    // the supported syncs.
    mOriginalState = null;
    mSupportedSyncs = supportedSyncs;
  }

  public SyncStateWritableImpl(
    SyncStateKey key,
    Map<ItemId, ItemStatus> itemStatusMap,
    Set<ItemId> badItems,
    byte folderType,
    String lastJalretiaCommit,
    SyncStateReadable originalState,
    int sequence,
    long lastModification,
    SupportedSync supportedSyncs,
    boolean isPartiallySynchronized
  )
  {
    mKey = key;
    mItemStatusMap = itemStatusMap;
    mBadItems = badItems;
    mFolderType = folderType;
    mLastJalretiaCommit = lastJalretiaCommit;
    mOriginalState = originalState;
    mSequence = sequence;
    mLastModification = lastModification;
    mSupportedSyncs = supportedSyncs;
    mIsPartiallySynchronized = isPartiallySynchronized;

  }

  @Override
  public boolean hasOriginal()
  {
    return mOriginalState != null;
  }

  @Override
  public SyncStateKey originalKey()
  {
    if (mOriginalState == null)
      throw new RuntimeException();
    return mOriginalState.key();
  }

  @Override
  public SyncStateReadable getOriginalState()
  {
    if (mOriginalState == null)
      throw new RuntimeException();
    return mOriginalState;
  }

  @Override
  public void addItem(ItemId itemId, int modseq, long changeNumber)
  {
    // A second call for the same id replaces the earlier status.
    mItemStatusMap.put(itemId, new ItemStatus(modseq, changeNumber));
  }

  @Override
  public void removeItem(ItemId itemId)
  {
    mItemStatusMap.remove(itemId);
  }

  @Override
  public void addBadItem(ItemId badItem)
  {
    mBadItems.add(badItem);
  }

  @Override
  public boolean resetBadItems(String jalretiaCommit)
  {
    // A new commit clears all bad items. For example, stored "a" and argument "b" clear the set
    // and return true, while "a" again leaves it and returns false.
    if (!mLastJalretiaCommit.equals(jalretiaCommit))
    {
      mLastJalretiaCommit = jalretiaCommit;
      mBadItems.clear();
      return true;
    }
    return false;
  }

  @Override
  public void setSequence(int lastSequence)
  {
    // The old sequence is tested before it is overwritten. For example, going from 0 to 5 sets the
    // flag, and a later change from 5 to 8 clears it.
    if (mSequence == 0)
    {
      mFirstOptmizedQuery = true;
    }
    else
    {
      mFirstOptmizedQuery = false;
    }
    mSequence = lastSequence;
  }

  @Override
  public SyncStateWritable setTimeWindow(long timeWindow)
  {
    mTimeWindow = timeWindow;
    return this;
  }

  @Override
  public void setSupportedSync(SupportedSync supportedSync)
  {
    // When an original state exists the call is ignored without any error.
    if (!hasOriginal())
    {
      mSupportedSyncs = supportedSync;
    }
  }

  @Override
  public void setIsPartiallySynchronized(boolean isPartiallySynchronized)
  {
    mIsPartiallySynchronized = isPartiallySynchronized;
  }

  @Override
  public boolean firstOptmizedQuery()
  {
    return mFirstOptmizedQuery;
  }

  @Override
  public SyncStateReadable createWithTimeWindow(long timeWindow)
  {
    // Not supported on this writable state and always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isGhosted(SupportedSync.SupportedCalendar field)
  {
    // An empty SupportedSync ghosts every field; otherwise a field is ghosted when it is missing
    // from the supported calendar set.
    return mSupportedSyncs.isEmpty() || !mSupportedSyncs.getSupportedCalendar().contains(field);
  }

  @Override
  public boolean isGhosted(SupportedSync.SupportedContact field)
  {
    // Same rule as the calendar variant, applied to the supported contact set.
    return mSupportedSyncs.isEmpty() || !mSupportedSyncs.getSupportedContact().contains(field);
  }

  @Override
  public SupportedSync getSupported()
  {
    return mSupportedSyncs;
  }

  @Override
  public boolean isPartiallySynchronized()
  {
    return mIsPartiallySynchronized;
  }

  @Override
  public String getLastJalretiaCommit()
  {
    return mLastJalretiaCommit;
  }

  @Override
  public SyncStateKey key()
  {
    return mKey;
  }

  @Override
  public SyncStateWritable createWritableSyncState(Clock clock)
  {
    // This object is already writable, so it refuses to create another writable copy.
    throw new UnsupportedOperationException("already writable");
  }

  @Override
  public boolean hasItem(ItemId itemId)
  {
    return mItemStatusMap.containsKey(itemId);
  }

  @Override
  public byte getFolderType()
  {
    return mFolderType;
  }

  @NotNull
  @Override
  public ItemStatus getItem(ItemId itemId)
  {
    ItemStatus itemStatus = mItemStatusMap.get(itemId);
    // Throws instead of returning null, so callers should check hasItem first.
    if (itemStatus == null)
      throw new RuntimeException();
    return itemStatus;
  }

  @Override
  public boolean isBadItem(ItemId itemId)
  {
    return mBadItems.contains(itemId);
  }

  @Override
  public boolean itemsHasChanged(SyncStateReadable readable)
  {
    // Compares the two item maps by content, so statuses that are equal count as unchanged even
    // when they are different objects.
    return !getItems().equals(readable.getItems());
  }

  @Override
  public Map<ItemId, ItemStatus> getItems()
  {
    // The view reflects later addItem and removeItem calls but rejects writes through it.
    return Collections.unmodifiableMap(mItemStatusMap);
  }

  @Override
  public Set<ItemId> getBadItems()
  {
    return Collections.unmodifiableSet(mBadItems);
  }

  @Override
  public int getSequence()
  {
    return mSequence;
  }

  @Override
  public ItemId getFolderId()
  {
    return key().getFolderId();
  }

  @Override
  public long getLastModification()
  {
    return mLastModification;
  }

  @Override
  public long getTimeWindow()
  {
    return mTimeWindow;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Any SyncStateReadable can be equal to this one, not only this class.
    if (!(o instanceof SyncStateReadable)) return false;

    SyncStateReadable that = (SyncStateReadable) o;

    if (mFolderType != that.getFolderType()) return false;
    if (!mBadItems.equals(that.getBadItems())) return false;
    if (!mItemStatusMap.equals(that.getItems())) return false;
    if (!mKey.equals(that.key())) return false;
    if (!mLastJalretiaCommit.equals(that.getLastJalretiaCommit())) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Built from the same five fields that equals compares, so equal states hash alike.
    int result = mKey.hashCode();
    result = 31 * result + mItemStatusMap.hashCode();
    result = 31 * result + mBadItems.hashCode();
    result = 31 * result + (int) mFolderType;
    result = 31 * result + mLastJalretiaCommit.hashCode();
    return result;
  }
}
