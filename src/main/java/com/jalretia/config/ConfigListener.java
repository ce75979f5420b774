/*
 * Callback that receives the new value of an attribute it was registered for.
 */
package com.jalretia.config;

public interface ConfigListener<T>
{
  void update(T updatedValue);
}
