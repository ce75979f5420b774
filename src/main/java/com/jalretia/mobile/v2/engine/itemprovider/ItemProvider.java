/*
 * Exposes four iterators over a folder's items, one per method: new, modified, deleted and
 * soft-deleted.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import java.util.Iterator;

import org.openzal.zal.ItemInfo;

public interface ItemProvider
{
  public Iterator<ItemInfo> newItemsIterator();
  public Iterator<ItemInfo> modifiedItemsIterator();
  public Iterator<ItemInfo> deletedItemsIterator();
  public Iterator<ItemInfo> softdeletedItemsIterator();
}
