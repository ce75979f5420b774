/*
 * Insertion-ordered set used as a queue where re-adding or getting an element moves it to the
 * tail, so pop always returns the element touched least recently. For example, add a, add b, add a
 * leaves order b, a and pop returns b.
 */
package com.jalretia.powerstore;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class FifoSet<E> implements Iterable<E>
{
  private final LinkedHashSet<E> mList;

  public FifoSet()
  {
    mList = new LinkedHashSet<E>();
  }

  public boolean add(E e)
  {
    // Removing first makes add move an existing element to the tail; add still returns true in
    // that case.
    if( mList.contains(e) ) {
      mList.remove(e);
    }

    return mList.add(e);
  }

  public E pop()
  {
    // Popping an empty set throws instead of returning null.
    if(mList.isEmpty())
      throw new RuntimeException();
    Iterator<E> iterator = mList.iterator();
    E head = iterator.next();
    iterator.remove();
    return head;
  }

  public boolean isEmpty()
  {
    return mList.isEmpty();
  }

  public Iterator<E> iterator()
  {
    return mList.iterator();
  }

  public boolean remove(E digest)
  {
    return mList.remove(digest);
  }

  /**
   * Returns the stored instance equal to e and moves it to the tail; throws if no element matches.
   */
  public E get(E e)
  {
    Iterator<E> iterator = mList.iterator();
    while(iterator.hasNext())
    {
      E v = iterator.next();
      if( v.equals(e) )
      {
        iterator.remove();
        mList.add(v);
        return v;
      }
    }
    throw new RuntimeException();
  }

  public boolean contains(E e)
  {
    return mList.contains(e);
  }
}
