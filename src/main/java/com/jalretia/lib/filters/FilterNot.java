/*
 * Inverts a wrapped filter: items it would drop are kept and passed to the child filter, and items
 * it keeps are dropped.
 */
package com.jalretia.lib.filters;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Filter;

public class FilterNot<T> implements Filter<T>
{
  private final Filter<T> mFilter;
  private Filter<T> mChildFilter;

  public FilterNot(@NotNull Filter<T> filter)
  {
    mFilter = filter;
    mChildFilter = new FilterPassAll<T>();
  }

  @Override
  public boolean filterOut(T item)
  {
    // The wrapped filter's own child chain is part of its verdict and is inverted with it.
    boolean filterOut = !mFilter.filterOut(item);
    if (filterOut) {
      return true;
    }

    return mChildFilter.filterOut(item);
  }

  @Override
  public void setChildFilter(@NotNull Filter<T> filter)
  {
    mChildFilter = filter;
  }
}
