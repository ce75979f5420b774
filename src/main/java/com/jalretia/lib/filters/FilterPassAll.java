/*
 * Pass-through filter: alone it keeps every item, and with a child set it filters out exactly what
 * the child filters out.
 */
package com.jalretia.lib.filters;

import org.openzal.zal.lib.Filter;

/**
 * Keeps every item; a child filter, once set, has the last word.
 */
public class FilterPassAll<T> implements Filter<T>
{
  private Filter<T> mChildFilter = null;

  @Override
  public boolean filterOut(T item)
  {
    return mChildFilter != null && mChildFilter.filterOut(item);
  }

  @Override
  public void setChildFilter(Filter<T> filter)
  {
    mChildFilter = filter;
  }
}
