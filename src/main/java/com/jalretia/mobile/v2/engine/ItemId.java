/*
 * Identifies an item by a numeric id plus an optional mountpoint, where a mountpoint of 0 means
 * none. It round-trips through the text form "id" or "id-mountpoint", which Jackson writes with
 * toString and reads back with fromString.
 */
package com.jalretia.mobile.v2.engine;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

@JsonSerialize(using=ToStringSerializer.class)
public class ItemId
{
  private final int mItemId;
  private final int mMountpoint;

  public ItemId(int itemId, int mountpoint)
  {
    mItemId = itemId;
    mMountpoint = mountpoint;
  }

  public ItemId(int itemId)
  {
    this(itemId, 0);
  }

  @JsonCreator
  public static ItemId fromString(String s)
  {
    try
    {
      // Example: "42-7" gives item 42 on mountpoint 7 and "42" gives mountpoint 0; parts after the
      // second are ignored, and "42-0" reads back as plain "42".
      String[] n = s.split("-");
      if (n.length > 1)
      {
        return new ItemId(Integer.valueOf(n[0]), Integer.valueOf(n[1]));
      }
      else
      {
        return new ItemId(Integer.valueOf(n[0]), 0);
      }
    }
    catch (NumberFormatException ex)
    {
      // Any non-numeric part becomes IllegalArgumentException, including a leading minus sign,
      // which leaves an empty first part.
      throw new IllegalArgumentException("Invalid itemId: " + s);
    }
  }

  /**
   * The new id keeps this id's mountpoint, e.g. folder 5-7 with item 12 gives 12-7.
   */
  public ItemId subItemId(int itemId)
  {
    if(hasMountpoint()) {
      return new ItemId(itemId, mMountpoint);
    }
    return new ItemId(itemId);
  }

  public boolean hasMountpoint()
  {
    return mMountpoint != 0;
  }

  public int getMountpointId()
  {
    if (!hasMountpoint())
    {
      // Callers must check hasMountpoint first, because a mountpoint of 0 is treated as absent.
      throw new RuntimeException();
    }
    return mMountpoint;
  }

  public int getItemId() {
    return mItemId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ItemId itemId = (ItemId) o;

    if (mItemId != itemId.mItemId) return false;
    if (mMountpoint != itemId.mMountpoint) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = mItemId;
    result = 31 * result + mMountpoint;
    return result;
  }

  @Override
  public String toString()
  {
    if (hasMountpoint())
    {
      return mItemId + "-" + mMountpoint;
    }
    else
    {
      return String.valueOf(mItemId);
    }
  }
}
