/*
 * Keeps the values in an ArrayList that only this class and its subclasses reach. add, get, size,
 * isEmpty and iteration all forward to that list, so insertion order is kept and nulls and
 * duplicates are allowed. getType is left to each subclass.
 */
package com.jalretia.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * ContainerList over an ArrayList. Subclasses name the kind of value they hold.
 */
public abstract class ContainerListImpl<T>
  implements ContainerList<T>
{
  protected final List<T> mList;

  public ContainerListImpl()
  {
    mList = new ArrayList<T>();
  }

  public ContainerListImpl(Collection<? extends T> values)
  {
    // Copies the given values, so the source collection can change afterwards without affecting
    // this list.
    mList = new ArrayList<T>(values);
  }

  @Override
  public abstract String getType();

  @Override
  public void add(T value)
  {
    mList.add(value);
  }

  @Override
  public T get(int index)
  {
    return mList.get(index);
  }

  @Override
  public int size()
  {
    return mList.size();
  }

  @Override
  public boolean isEmpty()
  {
    return mList.isEmpty();
  }

  @Override
  public Iterator<T> iterator()
  {
    return mList.iterator();
  }

  @Override
  public String toString()
  {
    return mList.toString();
  }
}
