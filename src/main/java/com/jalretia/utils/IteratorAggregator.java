/*
 * Chains several iterators into one, yielding all elements of the first source, then the second,
 * and so on.
 */
package com.jalretia.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class IteratorAggregator<T> implements Iterator<T>
{
  private Iterator<Iterator<T>> mIteratorIterator;
  private Iterator<T> mCurrentIterator;

  public IteratorAggregator()
  {
    // With no sources both iterators are empty, so hasNext is false at once.
    this.mIteratorIterator = Collections.<Iterator<T>>emptyList().iterator();
    this.mCurrentIterator = Collections.<T>emptyList().iterator();
  }

  public IteratorAggregator(Iterator<T>... iterators)
  {
    this.mIteratorIterator = Arrays.asList(iterators).iterator();
    this.mCurrentIterator = Collections.<T>emptyList().iterator();
  }

  public IteratorAggregator(Iterable<T>... iterables)
  {
    List<Iterator<T>>   iteratorList = new ArrayList<Iterator<T>>(iterables.length);
    for (Iterable<T> iterable : iterables)
    {
      // iterator() is called on every Iterable here at construction, not when iteration reaches
      // that source.
      iteratorList.add(iterable.iterator());
    }
    this.mIteratorIterator = iteratorList.iterator();
    this.mCurrentIterator = Collections.<T>emptyList().iterator();
  }

  @Override
  public boolean hasNext()
  {
    if (mCurrentIterator.hasNext())
    {
      return true;
    }
    else
    {
      // Skips exhausted or empty sources until one has an element. With sources [] then [a],
      // hasNext moves to the second and returns true.
      while (mIteratorIterator.hasNext())
      {
        mCurrentIterator = mIteratorIterator.next();
        if (mCurrentIterator.hasNext())
        {
          return true;
        }
      }

      return false;
    }
  }

  @Override
  public T next()
    throws NoSuchElementException
  {
    // Calling hasNext first moves to the next non-empty source, so next works even without a prior
    // hasNext call.
    if(hasNext())
    {
      return mCurrentIterator.next();
    }
    else
    {
      throw new NoSuchElementException();
    }
  }

  @Override
  public void remove()
    throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }
}
