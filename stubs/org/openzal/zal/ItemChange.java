// Stand-in for the host mail server's API (org.openzal.zal): one change of an item, handed to mailbox listeners.
package org.openzal.zal;

public class ItemChange extends PlacedItemInfo
{
  public final boolean deleted;
  public final byte type;

  public ItemChange(int itemId, int folderId, int sequence, long date, byte type, boolean deleted)
  {
    super(itemId, folderId, sequence, date);
    this.type = type;
    this.deleted = deleted;
  }
}
