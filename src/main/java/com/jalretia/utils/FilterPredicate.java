/*
 * A single-method test deciding whether an element passes a filter.
 */
package com.jalretia.utils;

public interface FilterPredicate<T>
{
  public boolean pass(T element);
}
