/*
 * Wraps a status number and compares by that number alone, so ids built separately are equal and
 * can serve as map keys.
 */
package com.jalretia.newchat.status;

/**
 * Number of a status: the row id of a custom status, or a negative number for a fixed status.
 */
public class StatusId
{
  private final int mId;

  public StatusId(int id)
  {
    mId = id;
  }

  public int id()
  {
    return mId;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof StatusId && ((StatusId) o).mId == mId;
  }

  @Override
  public int hashCode()
  {
    // The number itself is the hash, which stays consistent with equals.
    return mId;
  }

  @Override
  public String toString()
  {
    return String.valueOf(mId);
  }
}
