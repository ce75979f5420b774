// Stand-in for the host mail server's API (org.openzal.zal): id, change sequence and date of an item.
package org.openzal.zal;

public class ItemInfo
{
  public final int itemId;
  public final int sequence;
  public final long date;

  public ItemInfo(int itemId, int sequence, long date)
  {
    this.itemId = itemId;
    this.sequence = sequence;
    this.date = date;
  }

  public ItemInfo(int itemId, ItemStatus status)
  {
    this(itemId, status.sequence, status.date);
  }

  public int getItemId()
  {
    return itemId;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "{itemId=" + itemId + ", sequence=" + sequence + ", date=" + date + "}";
  }
}
