/*
 * Presents an Iterator<PlacedItemInfo> as an Iterator<ItemInfo> by delegating every call; next
 * returns each PlacedItemInfo as an ItemInfo without conversion, and remove goes to the wrapped
 * iterator.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import java.util.Iterator;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.PlacedItemInfo;

public class PlacedItemInfoIteratorProxy implements Iterator<ItemInfo>
{
  final private Iterator<PlacedItemInfo> mIterator;

  public PlacedItemInfoIteratorProxy(Iterator<PlacedItemInfo> iterator)
  {
    mIterator = iterator;
  }

  @Override
  public boolean hasNext()
  {
    return mIterator.hasNext();
  }

  @Override
  public ItemInfo next()
  {
    return mIterator.next();
  }

  @Override
  public void remove()
  {
    mIterator.remove();
  }
}
