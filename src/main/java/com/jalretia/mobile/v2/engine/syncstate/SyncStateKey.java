/*
 * Identifies one sync state of a folder by account id, folder ItemId, a random number and a
 * revision. Its text form is the account id without dashes, then folder, random and revision,
 * separated by "/". New keys start at revision 0 with a random value below 100, and
 * incrementRevision produces each next key while keeping the random value. The string "0" maps to
 * a shared initial key whose isInitial returns true.
 */
package com.jalretia.mobile.v2.engine.syncstate;

import com.jalretia.lib.Error.InvalidSyncKeyError;
import com.jalretia.mobile.v2.engine.ItemId;

import java.util.Random;

public class SyncStateKey
{
  public static final ItemId ID_FOLDER_ROOT = new ItemId(0, 0);
  /**
   * As an anonymous subclass it has its own class, so equals matches it only to itself; toString
   * prints "0", which fromString maps back to this instance.
   */
  private static final SyncStateKey sEmptySyncState = new SyncStateKey("", new ItemId(0, 0), 0, 0)
  {

    @Override
    public boolean isInitial()
    {
      return true;
    }

  };
  private static final Random       sRandom = new Random();
  private              ItemId       mFolderId;
  private              String       mAccountId;
  private              int          mRevision;
  private              int          mRandom;



  SyncStateKey(String accountId, ItemId folderId, int revision, int random)
  {
    mAccountId = accountId;
    mFolderId = folderId;
    mRevision = revision;
    mRandom = random;
  }

  public boolean isInitial()
  {
    return false;
  }

  public static SyncStateKey fromString(final String key) throws InvalidSyncKeyError
  {
    if("0".equals(key)) return sEmptySyncState;

    // A limit of 5 keeps any extra "/" inside the last part. With five parts the third segment is
    // not read, while four parts give folder, random and revision directly. A non-numeric random
    // or revision throws NumberFormatException rather than InvalidSyncKeyError.
    final String[]       values = key.split("/", 5);
    final ItemId         folder;
    final String         tmpAccountId;
    final int            random;
    final int            revision;
    int mountpoint     = 0;

    tmpAccountId = values[0];

    if (values.length == 5)
    {
      folder = ItemId.fromString(values[1]);
      random = Integer.valueOf(values[3]);
      revision = Integer.valueOf(values[4]);
    }
    else if (values.length == 4)
    {
      folder = ItemId.fromString(values[1]);
      random = Integer.valueOf(values[2]);
      revision = Integer.valueOf(values[3]);
    }
    else
    {
      throw new InvalidSyncKeyError(key);
    }

    // Re-inserts dashes at 8-4-4-4 offsets, so a 32-char id becomes the 8-4-4-4-12 form that
    // toString strips again. An account part shorter than 20 chars throws
    // StringIndexOutOfBoundsException.
    String accountId = tmpAccountId.substring(0, 8) + "-" +
                       tmpAccountId.substring(8, 12) + "-" +
                       tmpAccountId.substring(12, 16) + "-" +
                       tmpAccountId.substring(16, 20) + "-" +
                       tmpAccountId.substring(20);
    return new SyncStateKey(accountId, folder, revision, random);
  }

  public static SyncStateKey createSyncKey(String accountId, ItemId itemId)
  {
    // The random part ranges from 0 to 99; the revision always starts at 0.
    int newRandom = sRandom.nextInt(100);

    return new SyncStateKey(accountId, itemId, 0, newRandom);
  }

  public boolean isIdentical(final SyncStateKey other)
  {
    // Compares all four fields, without the class check that equals adds.
    return (mRandom == other.mRandom &&
            mRevision == other.mRevision &&
            mFolderId.equals(other.mFolderId) &&
            mAccountId.equals(other.mAccountId));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SyncStateKey that = (SyncStateKey) o;
    return isIdentical(that);
  }

  public String getAccountId()
  {
    return mAccountId;
  }

  @Override
  public int hashCode()
  {
    // Built from the same four fields that equals compares, so equal keys hash alike.
    int result = 0;
    result = 31 * result + mRevision;
    result = 31 * result + mRandom;
    result = 31 * result + mFolderId.hashCode();
    result = 31 * result + mAccountId.hashCode();
    return result;
  }

  @Override
  public String toString()
  {
    if (isInitial())
    {
      return "0";
    }
    return mAccountId.replaceAll("-", "") + "/" + mFolderId.toString() + "/" + mRandom + "/" + mRevision;
  }

  public ItemId getFolderId()
  {
    return mFolderId;
  }

  public int getRevision()
  {
    return mRevision;
  }

  public int getRandom() {
    return mRandom;
  }

  /**
   * Returns a new key and leaves this one unchanged; account, folder and random carry over.
   */
  public SyncStateKey incrementRevision()
  {
    return new SyncStateKey(mAccountId, mFolderId, mRevision + 1, mRandom);
  }
}
