/*
 * Fixes FilteredIterator's element type to ItemInfo and passes the filter and source iterator
 * straight to it, adding no behaviour.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilteredIterator;

import java.util.Iterator;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.lib.Filter;

public class FilteredItemInfoIterator extends FilteredIterator<ItemInfo>
{
  public FilteredItemInfoIterator(Filter<ItemInfo> filter, Iterator<ItemInfo> iterator)
  {
    super(filter, iterator);
  }
}
