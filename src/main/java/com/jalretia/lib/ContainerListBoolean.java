/*
 * Boolean kind of ContainerListImpl that reports "boolean" from getType; the second constructor
 * copies any collection of Booleans into a new list.
 */
package com.jalretia.lib;

import java.util.Collection;

/**
 * A list of Boolean values.
 */
public class ContainerListBoolean
  extends ContainerListImpl<Boolean>
{
  public ContainerListBoolean()
  {
    super();
  }

  public ContainerListBoolean(Collection<? extends Boolean> values)
  {
    super(values);
  }

  @Override
  public String getType()
  {
    return "boolean";
  }
}
