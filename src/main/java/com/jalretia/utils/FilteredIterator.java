/*
 * Iterates only those elements of another iterator that pass a FilterPredicate. It does this by
 * holding one passing element looked up in advance.
 */
package com.jalretia.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

@Deprecated
public class FilteredIterator<T> implements Iterator<T>
{

  private final FilterPredicate<T> mPredicate;
  private final Iterator<T> mOriginalIterator;
  private T mNextElement;

  public FilteredIterator(Iterator<T> iterator, FilterPredicate<T> predicate)
  {
    mPredicate = predicate;
    mOriginalIterator = iterator;
    mNextElement = null;

    // The source is advanced to the first passing element at construction, so hasNext is known
    // before next is called. If no element passes, the lookahead stays null.
    while (iterator.hasNext())
    {
      T elem = iterator.next();
      if (mPredicate.pass(elem))
      {
        mNextElement = elem;
        break;
      }
    }
  }

  public FilteredIterator(Collection<T> collection, FilterPredicate<T> predicate)
  {
    this(collection.iterator(), predicate);
  }

  @Override
  public boolean hasNext()
  {
    return mNextElement != null;
  }

  @Override
  public T next()
  {
    if (mNextElement == null)
    {
      throw new NoSuchElementException();
    }

    // Finds the following passing element before returning the stored one, so hasNext stays a
    // plain null check and the source is always one passing element ahead.
    T temp = null;
    while (mOriginalIterator.hasNext())
    {
      T elem = mOriginalIterator.next();
      if (mPredicate.pass(elem))
      {
        temp = elem;
        break;
      }
    }

    T ret = mNextElement;
    mNextElement = temp;

    return ret;
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}
