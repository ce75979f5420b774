/*
 * Fixed empty ContainerList: getType reports "empty", size is 0, iteration yields nothing, and add
 * and get always throw. ContainerImpl's listValues accepts it as a list, so its list getters
 * return empty lists for it, and getListContainer builds a new empty container list.
 */
package com.jalretia.lib;

import java.util.Collections;
import java.util.Iterator;

/**
 * A list with no values and no kind; adding to it is not supported.
 */
public class EmptyContainerList
  implements ContainerList<Object>
{
  @Override
  public String getType()
  {
    return "empty";
  }

  @Override
  public void add(Object value)
  {
    throw new UnsupportedOperationException("EmptyContainerList is immutable");
  }

  @Override
  public Object get(int index)
  {
    throw new IndexOutOfBoundsException("EmptyContainerList has no element " + index);
  }

  @Override
  public int size()
  {
    return 0;
  }

  @Override
  public boolean isEmpty()
  {
    return true;
  }

  @Override
  public Iterator<Object> iterator()
  {
    return Collections.emptyIterator();
  }

  @Override
  public String toString()
  {
    return "[]";
  }
}
