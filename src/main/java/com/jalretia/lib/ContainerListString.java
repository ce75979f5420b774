/*
 * String kind of ContainerListImpl that reports "string"; ContainerImpl.putListString stores a
 * copy of its collection as one of these.
 */
package com.jalretia.lib;

import java.util.Collection;

/**
 * A list of String values.
 */
public class ContainerListString
  extends ContainerListImpl<String>
{
  public ContainerListString()
  {
    super();
  }

  public ContainerListString(Collection<? extends String> values)
  {
    super(values);
  }

  @Override
  public String getType()
  {
    return "string";
  }
}
