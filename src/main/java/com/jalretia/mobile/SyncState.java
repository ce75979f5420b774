/*
 * Records, per mailbox owner and folder, which item ids a client last synchronized along with
 * their sequence and date, plus a set of item ids marked as bad and counters for sync number,
 * sequence and times sent. Item data lives in the revision-1 map mItemsV2. A state holding only
 * the legacy revision-0 map must go through migrateToLatestVersion first, because every item
 * accessor and mutator checks the revision and throws otherwise. equals, hashCode and the compact
 * string form rest on owner, folder, random and sync number.
 */
package com.jalretia.mobile;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.openzal.zal.Item;
import org.openzal.zal.ItemStatus;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Jackson reads every field whatever its visibility and ignores getters, so methods such as
 * getRandom or isValid add no extra properties to the output.
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE
)

public class SyncState implements Serializable, Cloneable
{
  /**
   * Stored into each new state's mBadItemCommit; clearBadItemsIfCommitChanged compares against it
   * to decide whether the bad-item list is discarded.
   */
  private static final String sJalreTiaCommit = "f05460b2622f19a08c3c5aef60d87e3fd37bff13";

  private static final long serialVersionUID = 2559651678776572133L;

  /**
   * Shared generator for the random part of a new state's identity.
   */
  private static final Random sRand = new Random();

  /**
   * Revision written into new states; item accessors require mCurrentSerializationRevision to
   * equal it.
   */
  private static final int sLatestSerializationRevision = 1;

  private final String mOwner;

  private int mFolderId;

  private byte mFolderType;

  /**
   * Keyed by owner; the methods here read and write only the entry for mOwner, though clone copies
   * every key.
   */
  private HashMap<String, HashSet<Integer>> mBadItems = new HashMap<String, HashSet<Integer>>();

  private String mBadItemCommit;

  private int mNumSync;

  private int mCurrentSequence;

  private boolean mIsValid;

  /**
   * Boxed, so it can hold null; getTimeWindow reports null as 0.
   */
  private Long mTimeWindow;

  private int mTimesSent;

  @Deprecated
  private HashMap<String, HashMap<Integer, Integer>> mItems;

  /**
   * In 0..98 for generated states; part of the identity used by equals and toString.
   */
  private int mRandom;

  /**
   * Revision-1 item map, from owner to item id to ItemStatus.
   */
  private HashMap<String, HashMap<Integer, ItemStatus>> mItemsV2 = null;

  private int mCurrentSerializationRevision = 0;

  public int getRandom() {
    return mRandom;
  }

  /** Creates a state with contents in rev0. */
  public static SyncState createOldSyncState(
      String owner, int folderId, int currentSequence, int random, int syncNum,
      HashMap<Integer, Integer> items
  )
  {
    // The private constructor sets the latest revision, which the lines below override so the
    // state stays unusable until migrated.
    SyncState syncState = new SyncState(owner, folderId, currentSequence, random, syncNum);
    syncState.mItems = new HashMap<String, HashMap<Integer, Integer>>();
    syncState.mItems.put(owner, items);
    syncState.mCurrentSerializationRevision = 0;
    return syncState;
  }

  /**
   * Compares the synchronization fields, ignoring the legacy mItems, the serialization
   * revision and the bad item commit
   */
  public boolean fullEquals(SyncState other) {
    if(!mBadItems.equals(other.mBadItems))
      return false;
    // Unlike equals, this also compares item contents, validity, time window, folder type and send
    // count.
    if(!mItemsV2.equals(other.mItemsV2))
      return false;

    return mCurrentSequence == other.mCurrentSequence &&
      mNumSync == other.mNumSync &&
      mFolderId == other.mFolderId &&
      mOwner.equals(other.mOwner) &&
      mIsValid == other.mIsValid &&
      mRandom == other.mRandom &&
      mTimeWindow.equals(other.mTimeWindow) &&
      mFolderType == other.mFolderType &&
      mTimesSent == other.mTimesSent;
  }

  @Override
  public SyncState clone()
  {
    // mFolderType is a byte, so this resolves to the public constructor rather than the private
    // one taking a sequence; the sequence is copied separately below.
    SyncState newState = new SyncState(mOwner, mFolderId, mFolderType, mRandom, mNumSync );

    newState.mIsValid = mIsValid;
    newState.mTimeWindow = mTimeWindow;
    newState.mCurrentSequence = mCurrentSequence;
    newState.mCurrentSerializationRevision = mCurrentSerializationRevision;

    // Maps are copied per owner so the clone can add or remove ids independently, but the
    // ItemStatus values themselves are shared by reference.
    if (mItems != null) {
      newState.mItems = new HashMap<String, HashMap<Integer, Integer>>();
      for(String key : mItems.keySet())
      {
        HashMap<Integer, Integer> newset = new HashMap<Integer, Integer>();
        for(Integer id : mItems.get(key).keySet())
        {
          newset.put(id, mItems.get(key).get(id));
        }
        newState.mItems.put(key, newset);
      }
    }
    if (mItemsV2 != null) {
      for(String key : mItemsV2.keySet())
      {
        HashMap<Integer, ItemStatus> newset = new HashMap<Integer, ItemStatus>();
        for(Integer id : mItemsV2.get(key).keySet())
        {
          newset.put(id, mItemsV2.get(key).get(id));
        }
        // The new state's constructor already created the empty mItemsV2 being filled here.
        newState.mItemsV2.put(key, newset);
      }
    }
    if (mBadItems != null) {
      for(String key : mBadItems.keySet())
      {
        HashSet<Integer> badItemList = mBadItems.get(key);
        if (badItemList != null) {
          HashSet<Integer> newset = new HashSet<Integer>();
          for(Integer id : badItemList) {
            newset.add(id);
          }
          newState.mBadItems.put(key, newset);
        }
      }
    }
    newState.mTimesSent = mTimesSent;
    newState.mBadItemCommit = mBadItemCommit;

    return newState;
  }

  @Override
  public int hashCode() {
    // Uses owner and folder only; equal states always share both, so this agrees with equals.
    return mOwner.hashCode() + mFolderId;
  }

  public static SyncState createInvalidSyncState() {
    // The int literals select the private constructor; isValid reports the false flag set below.
    SyncState state = new SyncState("Invalid State", -1, 0, 0, 0);
    state.mIsValid = false;
    return state;
  }

  public boolean isValid() {
    return mIsValid;
  }

  private SyncState(String owner, int folderId, int currentSequence, int random, int syncNum)
  {
    // Delegates with folder type -1, then sets the sequence that the public constructor resets to
    // 0.
    this(owner, folderId, (byte)-1, random, syncNum);
    mCurrentSequence = currentSequence;
  }

  public SyncState(String owner, int folderId)
  {
    // nextInt() % 99 lies in -98..98, so the absolute value is 0..98; for example -205 % 99 = -7
    // gives 7.
    this(owner, folderId, (byte)-1, Math.abs(sRand.nextInt() % 99), 0);
  }

  public SyncState(String owner, int folderId, byte folderType)
  {
    this(owner, folderId, folderType, Math.abs(sRand.nextInt() % 99), 0);
  }

  public SyncState(String owner, int folderId, byte folderType, int random, int syncNum)
  {
    mOwner = owner;
    mNumSync = syncNum;
    mRandom = random;
    mFolderId = folderId;
    mFolderType = folderType;
    mItems = null;
    mItemsV2 = new HashMap<String, HashMap<Integer, ItemStatus>>();
    mTimeWindow = 0L;
    mIsValid = true;
    mTimesSent = 0;
    mCurrentSequence = 0;
    // New states start with the current constant, so clearBadItemsIfCommitChanged leaves their bad
    // items alone.
    mBadItemCommit = sJalreTiaCommit;

    // Marks the state as already migrated, so the item accessors work at once.
    mCurrentSerializationRevision = sLatestSerializationRevision;
  }

  public int next()
  {
    // Pre-increment: a sync number of 3 becomes 4 and 4 is returned.
    return ++mNumSync;
  }

  public int getFolderId()
  {
    return mFolderId;
  }

  public boolean isBadItem(int itemId) {
    HashSet<Integer> badItemList = mBadItems.get(mOwner);
    if (badItemList == null) {
      return false;
    }
    return badItemList.contains(itemId);
  }

  public void removeBadItems(Set<Integer> itemList) {
    HashSet<Integer> badItemList = mBadItems.get(mOwner);
    if (badItemList != null) {
      // Only bad ids no longer present in this state are affected, and they are removed from the
      // caller's set, not from mBadItems.
      for (int badItem : badItemList) {
        if (!hasItem(badItem)) {
          itemList.remove(badItem);
        }
      }
    }
  }

  public void addBadItem(int itemId) {
    HashSet<Integer> badItemList = mBadItems.get(mOwner);
    if (badItemList == null) {
      badItemList = new HashSet<Integer>();
      mBadItems.put(mOwner, badItemList);
    }
    badItemList.add(itemId);
  }

  public int getBadItemCount() {
    HashSet<Integer> badItems = mBadItems.get(mOwner);
    if (badItems == null) {
      return 0;
    }
    return badItems.size();
  }
  public boolean clearBadItemsIfCommitChanged()
  {
    String commit = sJalreTiaCommit;
    // Equal commits leave the list untouched and report false.
    if(sJalreTiaCommit.equals(mBadItemCommit))
    {
      return false;
    }
    // The stored commit is updated before the clear, so later calls return false until the
    // constant differs again.
    mBadItemCommit = sJalreTiaCommit;

    HashSet<Integer> badItemList = mBadItems.get(mOwner);
    // Returns true only when entries were actually discarded; an absent or empty set gives false.
    if (badItemList != null && !badItemList.isEmpty()) {
      badItemList.clear();
      return true;
    } else {
      return false;
    }
  }

  public int incTimesSent()
  {
    mTimesSent++;
    return mTimesSent;
  }

  public int getTimesSent()
  {
    return mTimesSent;
  }

  /**
   * Checks whether the item is present in the current synchronizaton state in the
   * local mailbox for this owner
   * @param itemId id of the item
   * @return true if the item is contained. false otherwise
   */
  public boolean hasItem(int itemId)
  {
    assertRevisionAccess();
    HashMap<Integer, ItemStatus> ownerItems = mItemsV2.get(mOwner);
    if(ownerItems == null) return false;

    return ownerItems.containsKey(itemId);
  }

  /**
   * Returns the count of items in the current in the synchronization state in the local
   * mailbox for this owner
   * @return items count
   */
  public int size()
  {
    assertRevisionAccess();
    HashMap<Integer, ItemStatus> ownerItems = mItemsV2.get(mOwner);

    if(ownerItems == null) return 0;
    return ownerItems.size();
  }

  /**
   * Returns the sequence id of the item in the current synchronization state in the local
   * mailbox for this owner
   * @param itemId id of the item
   * @return sequence Id
   */
  public int getItemSequenceId(int itemId)
  {
    assertRevisionAccess();
    HashMap<Integer, ItemStatus> ownerItems = mItemsV2.get(mOwner);

    // 0 is returned only when the owner has no map; the id itself is expected to be present, which
    // hasItem can check.
    if(ownerItems == null) return 0;
    return ownerItems.get(itemId).sequence;
  }

  /**
   * Adds the item to this synchronization state
   *
   * @param itemId id of the item
   * @param sequence sequance number of the item
   * @param date modification date of the item
   * @return true if it was added (it was not already in the list), false otherwise
   */
  public boolean addItem(int itemId, int sequence, long date)
  {
    assertRevisionModify();
    HashMap<Integer, ItemStatus> ownerItems = mItemsV2.get(mOwner);

    if (ownerItems == null) {
      ownerItems = new HashMap<Integer, ItemStatus>();
      mItemsV2.put(mOwner, ownerItems);
    }

    // Computed before put, because put replaces an existing entry's status; the return value thus
    // tells an insert from an update.
    boolean newKey = !ownerItems.containsKey(itemId);

    ownerItems.put(itemId, new ItemStatus(sequence, date));

    return newKey;
  }

  /**
   * Removes an item from the synchronization state
   *
   * @param itemId the id of the item
   * @return true if the item was contained in synchronization state
   */
  public boolean removeItem(int itemId)
  {
    assertRevisionModify();
    HashMap<Integer, ItemStatus> ownerItems = mItemsV2.get(mOwner);

    boolean itemExisted;
    if(ownerItems == null) itemExisted = false;
    else itemExisted = ownerItems.remove(itemId) != null;

    return itemExisted;
  }

  /**
   * returns the items in the local mailbox for the current logged in user,
   * understood as the state of the items the last time a synchronization was done.
   *
   * @return a Map, whose keys are item ids and values are the corresponding ItemStatus
   */
  public Map<Integer, ItemStatus> getLocalItems()
  {
    assertRevisionAccess();
    HashMap<Integer, ItemStatus> ownerItems = mItemsV2.get(mOwner);

    if (ownerItems != null)
    {
      // A copy, so callers may change it without touching the state.
      return new HashMap<Integer, ItemStatus>(ownerItems);
    }

    return Collections.emptyMap();
  }

  private String revisions()
  {
    return "("+mCurrentSerializationRevision+","+sLatestSerializationRevision+")";
  }
  private void assertRevisionModify()
  {
    // Both checks share this revision test and, once it passes, null the legacy map, so the first
    // access after migration releases it.
    if(mCurrentSerializationRevision != sLatestSerializationRevision)
    {
      throw new IllegalStateException(
          "Attempt to modify a SyncState which is not migrated to latest serialization version "
          + revisions()
      );
    }
    // Free memory
    mItems = null;
  }

  private void assertRevisionAccess()
  {
    if(mCurrentSerializationRevision != sLatestSerializationRevision)
    {
      throw new IllegalStateException(
          "Attempt to access a SyncState which is not migrated to latest serialization version "
          + revisions()
      );
    }
    // Free memory
    mItems = null;
  }

  public int getLocalItemsCount()
  {
    assertRevisionAccess();
    HashMap<Integer, ItemStatus> ownerItems = mItemsV2.get(mOwner);
    if (ownerItems != null)
    {
      return ownerItems.size();
    }

    return 0;
  }

  public HashMap<String, HashMap<Integer, ItemStatus>> getAllItems()
  {
    assertRevisionAccess();
    // Returns the internal map itself, not a copy.
    return mItemsV2;
  }

  public int getSequence()
  {
    return mCurrentSequence;
  }

  public void setSequenceId(int sequenceId)
  {
    mCurrentSequence = sequenceId;
  }

  public int getNumSync()
  {
    return mNumSync;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof SyncState)
    {
      SyncState state = (SyncState) obj;
      // The same four fields that toString writes; sequence, items and flags are ignored here.
      return state.mFolderId == mFolderId &&
             state.mNumSync == mNumSync &&
             state.mRandom == mRandom &&
             state.mOwner.equals(mOwner);
    }

    return false;
  }

  public byte getFolderType()
  {
    // 0 is reported as -1, the value the constructors use when no type is given.
    if (mFolderType == 0)
    { return -1; }

    return mFolderType;
  }

  public void setTimeWindow(long time) {
    mTimeWindow = time;
  }

  public long getTimeWindow() {
    if(mTimeWindow == null) {
      return 0L;
    }
    return mTimeWindow;
  }


  @Override
  public String toString()
  {
    // Hyphens are stripped from the owner and fromString reinserts them; owner
    // aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee with folder 257, random 42 and sync 3 gives
    // aaaaaaaabbbbccccddddeeeeeeeeeeee/257/42/3.
    return mOwner.replaceAll("-","") + '/' + mFolderId + '/' + mRandom + '/' + mNumSync;
  }

  public static SyncState fromString(String stringValue) throws Exception
  {
    // Limit 5 keeps any further slashes inside the last field; four fields mean
    // owner/folder/random/sync, and five add a sequence after the folder.
    String[] values = stringValue.split("/", 5);

    String tmpowner = values[0];
    int folder;
    int seqId = 0;
    int numSync;
    int random;

    if(values.length == 5)
    {
      folder = Integer.valueOf(values[1]);
      seqId = Integer.valueOf(values[2]);
      random = Integer.valueOf(values[3]);
      numSync = Integer.valueOf(values[4]);
    }
    else
    {
      folder = Integer.valueOf(values[1]);
      random = Integer.valueOf(values[2]);
      numSync = Integer.valueOf(values[3]);
    }

    // Hyphens go back after characters 8, 12, 16 and 20; an owner part shorter than 20 characters
    // makes substring throw.
    String owner = tmpowner.substring(0, 8) + "-" + tmpowner.substring(8, 12) + "-"
        + tmpowner.substring(12, 16) + "-" + tmpowner.substring(16,20) + "-"
        + tmpowner.substring(20);

    // The parsed state has folder type -1, no items and the latest revision.
    return new SyncState(owner, folder, seqId, random, numSync);
  }

  public String toJSONString()
  {
    JSONObject jSyncState = new JSONObject();
    jSyncState.put("sequenceId", mCurrentSequence);
    jSyncState.put("syncNumber", mNumSync);
    jSyncState.put("folderId", mFolderId);
    jSyncState.put("items",   mItemsV2);
    jSyncState.put("badItems",   mBadItems);
    jSyncState.put("owner", mOwner);
    jSyncState.put("isValid", mIsValid);
    // Milliseconds divided by 86,400,000 with truncation: 1,209,600,000 gives 14, and anything
    // under one day gives 0.
    jSyncState.put("windowTimeDays", getTimeWindow() / (24 * 1000 * 3600));

    // Falls back to unknown when Item has no name for the stored type.
    String folderType = Item.getNameForType(mFolderType);
    if (folderType == null)
    	folderType = "unknown";
    jSyncState.put("folderType", folderType);

    return jSyncState.toString();
  }


  public void migrateToLatestVersion(OperationContext zContext, Mailbox mbox) throws ZimbraException
  {
    // Already-current states are left as they are, with no logging or mailbox access.
    if( mCurrentSerializationRevision == sLatestSerializationRevision )
    {
      return;
    }

    ZELog.mobile.debug(mbox.getAccount(),
        "Migrating synchronization status " +
        toString() + " from revision " + mCurrentSerializationRevision +
        " to " + sLatestSerializationRevision
    );
    // Only revision 0 has a conversion; any other outdated revision falls through unchanged and
    // stays locked by the revision checks.
    switch (mCurrentSerializationRevision)
    {
      case 0:
        mItemsV2 = new HashMap<String, HashMap<Integer, ItemStatus>>();
        HashMap<Integer, ItemStatus> localItemsV2 = new HashMap<Integer, ItemStatus>();
        mItemsV2.put(mOwner, localItemsV2);

        HashMap<Integer, Integer> ownerItems = mItems.get(mOwner);

        if (ownerItems != null)
        {
          Set<Integer> itemSet = ownerItems.keySet();
          Iterator<Integer> itemIt = itemSet.iterator();
          int itemId;
          int sequence;
          Item item;
          while (itemIt.hasNext())
          {
            itemId = itemIt.next();
            sequence = ownerItems.get(itemId);
            try
            {
              // Each item's date is read from the mailbox, since the legacy map held only
              // sequences.
              item = mbox.getItemById(zContext, itemId, (byte) -1);
              localItemsV2.put(itemId, new ItemStatus(sequence, item.getDate()));
            }
            catch(NoSuchItemException ex)
            {
              // An item no longer in the mailbox keeps its sequence with date 0 rather than being
              // dropped.
              localItemsV2.put(itemId, new ItemStatus(sequence, 0L));
            }
          }
        }
        mCurrentSerializationRevision = sLatestSerializationRevision;
        // The folder sequence restarts at 0 after migration, and the legacy map is released.
        mCurrentSequence = 0;
        mItems = null; // Free memory
        break;
      default:
        break;
    }
  }

  public Map<String, HashSet<Integer>> getBadItems() {
    // Returns the internal map, so changes made through it alter this state.
    return mBadItems;
  }

  public String getOwner()
  {
    return mOwner;
  }
}
