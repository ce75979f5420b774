/*
 * Wraps an iterator and a filter and reads one item ahead. hasNext pulls from the source until a
 * kept item is found and buffers it; next hands out the buffered item and clears the buffer.
 */
package com.jalretia.lib.filters;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.openzal.zal.lib.Filter;

/**
 * Iterates the items of another iterator that the filter does not filter out. The next kept item
 * is looked up by hasNext, so remove() is only possible right after next() with no hasNext() in
 * between.
 */
public class FilteredIterator<T> implements Iterator<T>
{
  private final Filter<T>   mFilter;
  private final Iterator<T> mIterator;
  private       T           mNext;
  /**
   * True while mNext holds a kept item not yet returned. A separate flag is needed because a kept
   * item may itself be null.
   */
  private       boolean     mHasNext;

  public FilteredIterator(Filter<T> filter, Iterator<T> iterator)
  {
    mFilter = filter;
    mIterator = iterator;
    mNext = null;
    mHasNext = false;
  }

  @Override
  public boolean hasNext()
  {
    // For example, with source [1, 2, 3] and even numbers filtered out, the first hasNext buffers
    // 1. After next, hasNext skips 2 and buffers 3.
    while (!mHasNext && mIterator.hasNext())
    {
      T item = mIterator.next();
      if (!mFilter.filterOut(item))
      {
        mNext = item;
        mHasNext = true;
      }
    }
    return mHasNext;
  }

  @Override
  public T next()
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }
    T item = mNext;
    mNext = null;
    mHasNext = false;
    return item;
  }

  @Override
  public void remove()
  {
    // Once an item is buffered, the source has moved past the last returned item, so its remove
    // would delete the wrong one.
    if (mHasNext)
    {
      throw new IllegalStateException("remove() after hasNext() is not supported");
    }
    mIterator.remove();
  }
}
