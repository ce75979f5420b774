/*
 * An ItemInfo that also carries the item's type code.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import org.openzal.zal.ItemInfo;

/**
 * Id, change sequence and date of an item row, with the item's type code.
 */
public class ItemInfoWithType extends ItemInfo
{
  public final byte type;

  public ItemInfoWithType(int itemId, int sequence, long date, byte type)
  {
    super(itemId, sequence, date);
    this.type = type;
  }
}
