/*
 * A StateDate fixed at the timestamp given at construction and compared by value.
 */
package com.jalretia.backup.v2;

public class OnTimeStateDate implements StateDate
{



  private final long mTime;

  public OnTimeStateDate(long time)
  {
    mTime = time;
  }

  @Override
  public long getTime()
  {
    return mTime;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OnTimeStateDate that = (OnTimeStateDate) o;

    if (mTime != that.mTime) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Folds the 64-bit time into 32 bits by xoring its high and low halves, matching how Long
    // hashes.
    return (int) (mTime ^ (mTime >>> 32));
  }

  @Override
  public String toString()
  {
    return "OnTimeStateDate{" +
      "mTime=" + mTime +
      '}';
  }
}
