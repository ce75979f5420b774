/*
 * Immutable SyncStateReadable that holds its items and bad items as read-only views.
 * createWritableSyncState copies both collections into mutable ones for SyncStateWritableImpl.
 * createWithTimeWindow rebuilds the same data with only the window replaced. equals and hashCode
 * use the same seven fields, so equal states hash alike.
 */
package com.jalretia.mobile.v2.engine.syncstate;

import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.ItemStatus;
import org.openzal.zal.lib.Clock;

public class SyncStateReadableImpl implements SyncStateReadable
{
  @Override
  public String getLastJalretiaCommit()
  {
    return mLastJalretiaCommit;
  }

  /**
   * The items map and bad-item set are wrapped, not copied, so the caller must not change them
   * after construction.
   */
  public SyncStateReadableImpl(
    SyncStateKey key,
    Map<ItemId, ItemStatus> items,
    Set<ItemId> badItems,
    byte folderType,
    String lastJalretiaCommit,
    int sequence,
    long lastModification,
    long timeWindow,
    boolean firstOptmizedQuery,
    SupportedSync supportedSyncs, boolean isPartiallySynchronized
  )
  {
    mKey = key;
    mSequence = sequence;
    mLastModification = lastModification;
    mTimeWindow = timeWindow;
    mFirstOptmizedQuery = firstOptmizedQuery;
    mSupportedSyncs = supportedSyncs;
    mItemStatusMap = Collections.unmodifiableMap(items);
    mBadItems = Collections.unmodifiableSet(badItems);
    mFolderType = folderType;
    mLastJalretiaCommit = lastJalretiaCommit;
    mIsPartiallySynchronized = isPartiallySynchronized;
  }

  @Override public SyncStateKey key()
  {
    return mKey;
  }

  /**
   * Both branches build the new key with incrementRevision and set lastModification to
   * clock.now(). Above revision 0, this state is passed on as the original, together with the
   * partial-sync flag. At 0 or below, neither is passed. The time window and optimized-query flag
   * are not carried over in either branch.
   */
  @Override public SyncStateWritable createWritableSyncState(Clock clock)
  {
    if (mKey.getRevision() > 0) {
      return new SyncStateWritableImpl(
              mKey.incrementRevision(),
              new HashMap<ItemId, ItemStatus>(mItemStatusMap),
              new HashSet<ItemId>(mBadItems),
              mFolderType,
              mLastJalretiaCommit,
              this,
              mSequence,
              clock.now(),
              mSupportedSyncs,
              mIsPartiallySynchronized);
    }
    return new SyncStateWritableImpl(
            mKey.incrementRevision(),
            new HashMap<ItemId, ItemStatus>(mItemStatusMap),
            new HashSet<ItemId>(mBadItems),
            mFolderType,
            mLastJalretiaCommit,
            mSequence,
            clock.now(),
            mSupportedSyncs);
  }

  @Override public boolean hasItem(ItemId key)
  {
    return mItemStatusMap.containsKey(key);
  }

  @Override public byte getFolderType()
  {
    return mFolderType;
  }

  /**
   * Unlike Map.get, a missing key does not give null but an unchecked RuntimeException with no
   * message.
   */
  @Override public ItemStatus getItem(ItemId key)
  {
    final ItemStatus itemStatus = mItemStatusMap.get(key);
    if( itemStatus == null ){
      throw new RuntimeException();
    }
    return itemStatus;
  }

  @Override public boolean isBadItem(ItemId key){
    return mBadItems.contains(key);
  }

  /**
   * Only the item-status maps are compared, with Map.equals. Bad items, sequence and key play no
   * part, so states that differ only in bad items report no change.
   */
  @Override public boolean itemsHasChanged(SyncStateReadable readable)
  {
    return !getItems().equals(readable.getItems());
  }

  @Override public Map<ItemId, ItemStatus> getItems()
  {
    return mItemStatusMap;
  }

  @Override public Set<ItemId> getBadItems()
  {
    return mBadItems;
  }

  @Override public int getSequence()
  {
    return mSequence;
  }

  @Override
  public ItemId getFolderId()
  {
    return mKey.getFolderId();
  }

  @Override public long getLastModification()
  {
    return mLastModification;
  }

  @Override public long getTimeWindow()
  {
    return mTimeWindow;
  }

  @Override public boolean firstOptmizedQuery()
  {
    return mFirstOptmizedQuery;
  }

  /**
   * The new state shares the same item map and bad-item set, which the constructor wraps again.
   * Every other field, including lastModification, is kept.
   */
  @Override public SyncStateReadable createWithTimeWindow(long timeWindow)
  {
    return new SyncStateReadableImpl(mKey, mItemStatusMap, mBadItems, mFolderType, mLastJalretiaCommit, mSequence, mLastModification, timeWindow, mFirstOptmizedQuery, mSupportedSyncs, mIsPartiallySynchronized);
  }

  /**
   * True when mSupportedSyncs is empty as a whole, which makes every field ghosted, or when its
   * calendar list lacks this field.
   */
  @Override public boolean isGhosted(SupportedSync.SupportedCalendar field)
  {
    return mSupportedSyncs.isEmpty() || !mSupportedSyncs.getSupportedCalendar().contains(field);
  }

  /**
   * Same rule as the calendar overload, checked against the contact list.
   */
  @Override public boolean isGhosted(SupportedSync.SupportedContact field)
  {
    return mSupportedSyncs.isEmpty() || !mSupportedSyncs.getSupportedContact().contains(field);
  }

  @Override
  public SupportedSync getSupported()
  {
    return mSupportedSyncs;
  }

  @Override
  public boolean isPartiallySynchronized() {
    return mIsPartiallySynchronized;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SyncStateReadableImpl that = (SyncStateReadableImpl) o;

    // Time window, optimized-query flag, supported syncs and partial-sync flag are not compared.
    // lastJalretiaCommit must be non-null, or equals and hashCode throw.
    if (mFolderType != that.mFolderType) return false;
    if (mLastModification != that.mLastModification) return false;
    if (mSequence != that.mSequence) return false;
    if (!mBadItems.equals(that.mBadItems)) return false;
    if (!mItemStatusMap.equals(that.mItemStatusMap)) return false;
    if (!mKey.equals(that.mKey)) return false;
    if (!mLastJalretiaCommit.equals(that.mLastJalretiaCommit)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = mKey.hashCode();
    result = 31 * result + mSequence;
    // Folds the 64-bit timestamp into 32 bits by XOR of its high and low halves, the Long.hashCode
    // scheme.
    result = 31 * result + (int) (mLastModification ^ (mLastModification >>> 32));
    result = 31 * result + mItemStatusMap.hashCode();
    result = 31 * result + mBadItems.hashCode();
    result = 31 * result + (int) mFolderType;
    result = 31 * result + mLastJalretiaCommit.hashCode();
    return result;
  }

  private final SyncStateKey mKey;
  private final int mSequence;
  private final long mLastModification;
  private final long mTimeWindow;
  private final boolean mFirstOptmizedQuery;
  private final SupportedSync mSupportedSyncs;
  /**
   * Read-only views, so a change attempted through getItems or getBadItems throws
   * UnsupportedOperationException.
   */
  private final Map<ItemId, ItemStatus> mItemStatusMap;
  private final Set<ItemId> mBadItems;
  private final byte mFolderType;
  private final boolean mIsPartiallySynchronized;
  private final String mLastJalretiaCommit;
}
