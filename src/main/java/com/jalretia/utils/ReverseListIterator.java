/*
 * Adapts a ListIterator into a plain Iterator that runs backwards. hasNext, next and remove map to
 * hasPrevious, previous and remove, so iteration starts wherever the list iterator stands, usually
 * list.listIterator(list.size()).
 */
package com.jalretia.utils;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * Walks a list backwards from the position of the given list iterator (usually its end).
 */
public class ReverseListIterator<T> implements Iterator<T>
{
  private final ListIterator<T> mListIterator;

  public ReverseListIterator(ListIterator<T> listIterator)
  {
    mListIterator = listIterator;
  }

  @Override
  public boolean hasNext()
  {
    return mListIterator.hasPrevious();
  }

  @Override
  public T next()
  {
    return mListIterator.previous();
  }

  @Override
  public void remove()
  {
    mListIterator.remove();
  }
}
