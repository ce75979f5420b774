/*
 * Value object for one tombstone row: the deleted item ids plus the sequence and date they were
 * recorded with. equals and hashCode use all three fields. Because ids is always held as an
 * ArrayList, two records are equal only when their ids match in the same order.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import java.util.ArrayList;
import java.util.Collection;

public class TombstoneInfo
{
  public final Collection<Integer> ids;
  public final long                date;
  public final int                 sequence;

  @Override
  public boolean equals(Object o)
  {
    if( this == o )
    {
      return true;
    }
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }

    TombstoneInfo that = (TombstoneInfo) o;

    if( date != that.date )
    {
      return false;
    }
    if( sequence != that.sequence )
    {
      return false;
    }
    if( !ids.equals(that.ids) )
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = ids.hashCode();
    // Folds the 64-bit date into an int by XORing its high and low halves, the same mixing
    // Long.hashCode uses.
    result = 31 * result + (int) (date ^ (date >>> 32));
    result = 31 * result + sequence;
    return result;
  }

  public TombstoneInfo(Collection<Integer> ids, int sequence, long date)
  {
    // Copies the caller's collection into a new list, so later changes to the caller's collection
    // do not show through. A null collection makes the ArrayList constructor throw
    // NullPointerException.
    this.ids = new ArrayList<Integer>(ids);
    this.date = date;
    this.sequence = sequence;
  }

  @Override
  public String toString()
  {
    return "ids=" + ids + ",date=" + date + ",sequence=" + sequence;
  }
}
