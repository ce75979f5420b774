// Stand-in for the host mail server's API (org.openzal.zal): the change sequence and date of an item.
package org.openzal.zal;

public class ItemStatus
{
  public final int sequence;
  public final long date;

  public ItemStatus(int sequence, long date)
  {
    this.sequence = sequence;
    this.date = date;
  }

  public boolean equals(ItemStatus other)
  {
    return other != null && sequence == other.sequence && date == other.date;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof ItemStatus && equals((ItemStatus) other);
  }

  @Override
  public int hashCode()
  {
    return sequence * 31 + (int) (date ^ (date >>> 32));
  }

  @Override
  public String toString()
  {
    return "ItemStatus{sequence=" + sequence + ", date=" + date + "}";
  }
}
