/*
 * Filters an item out when any of the given filters does, checking them in order and stopping at
 * the first that rejects; only items every filter accepts reach the child filter, and with no
 * filters the child alone decides.
 */
package com.jalretia.lib.filters;

import java.util.Arrays;
import java.util.Collection;

import org.openzal.zal.lib.Filter;

public class FilterAnd<T> implements Filter<T>
{
  private Collection<Filter<T>> mFilters;
  private Filter<T> mFilter;

  public FilterAnd(Filter<T>... filters)
  {
    mFilters = Arrays.asList(filters);
    mFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(T itemInfo)
  {
    for (Filter<T> filter : mFilters) {
      if (filter.filterOut(itemInfo)) {
        return true;
      }
    }
    return mFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<T> filter)
  {
    mFilter = filter;
  }
}
