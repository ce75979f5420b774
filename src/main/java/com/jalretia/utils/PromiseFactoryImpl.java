/*
 * Builds each Promise directly with its constructor, passing the exception class through
 * unchanged.
 */
package com.jalretia.utils;

import com.jalretia.lib.Promise;

public class PromiseFactoryImpl implements PromiseFactory
{
  @Override
  public <T, E extends Exception> Promise<T, E> build(final Class<E> exceptionClass)
  {
    return new Promise<T, E>(exceptionClass);
  }
}
