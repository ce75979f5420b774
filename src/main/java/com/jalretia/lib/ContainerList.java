/*
 * Implemented by the typed subclasses of ContainerListImpl and by EmptyContainerList;
 * ContainerImpl's list getters iterate over it.
 */
package com.jalretia.lib;

/**
 * An ordered list of container values of one kind; getType() names the kind.
 */
public interface ContainerList<T> extends Iterable<T>
{
  String getType();

  void add(T value);

  T get(int index);

  int size();

  boolean isEmpty();
}
