// Stand-in for the host mail server's API (org.openzal.zal): an ItemInfo with the folder holding the item.
package org.openzal.zal;

public class PlacedItemInfo extends ItemInfo
{
  public final int folderId;

  public PlacedItemInfo(int itemId, int folderId, int sequence, long date)
  {
    super(itemId, sequence, date);
    this.folderId = folderId;
  }
}
