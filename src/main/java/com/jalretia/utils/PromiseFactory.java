/*
 * Abstraction that creates a Promise bound to the exception type it may fail with.
 */
package com.jalretia.utils;

import com.jalretia.lib.Promise;

public interface PromiseFactory
{
  public <T,E extends Exception> Promise<T,E> build(final Class<E> exceptionClass);
}
