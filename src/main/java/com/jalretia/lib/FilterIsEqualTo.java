/*
 * Filters out every item that is not equal to the given object, which must be non-null since
 * equals is called on it. Equal items pass on to a child filter, a FilterPassAll until
 * setChildFilter replaces it.
 */
package com.jalretia.lib;

import com.jalretia.lib.filters.FilterPassAll;

import org.openzal.zal.lib.Filter;

public class FilterIsEqualTo<T> implements Filter<T>
{
  private T mObjectEqual;
  private Filter<T> mChildFilter;

  public FilterIsEqualTo(T objectEqual)
  {
    mObjectEqual = objectEqual;
    mChildFilter = new FilterPassAll<T>();
  }

  @Override
  public boolean filterOut( T itemInfo )
  {
    if ( mObjectEqual.equals( itemInfo ) )
      return mChildFilter.filterOut( itemInfo );

    return true;
  }

  @Override
  public void setChildFilter( Filter<T> filter )
  {
    mChildFilter = filter;
  }
}
