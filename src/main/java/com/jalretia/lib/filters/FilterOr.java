/*
 * Keeps an item when at least one of the given filters keeps it, stopping at the first that does,
 * and then lets the child filter have the final say; an item every filter drops is filtered out.
 */
package com.jalretia.lib.filters;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Filter;

public class FilterOr<T> implements Filter<T>
{
  private Collection<Filter<T>> mFilters;
  private Filter<T> mFilter;

  public FilterOr(Filter<T>... filters)
  {
    mFilters = Arrays.asList(filters);
    mFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(T item)
  {
    for (Filter<T> filter : mFilters) {
      if (!filter.filterOut(item)) {
        return mFilter.filterOut(item);
      }
    }
    // With no filters given the loop never runs, so every item is dropped.
    return true;
  }

  @Override
  public void setChildFilter(@NotNull Filter<T> filter)
  {
    mFilter = filter;
  }
}
