/*
 * Long kind of ContainerListImpl that reports "long"; ContainerImpl.putListInt fills one with
 * integers widened to longs.
 */
package com.jalretia.lib;

import java.util.Collection;

/**
 * A list of Long values.
 */
public class ContainerListLong
  extends ContainerListImpl<Long>
{
  public ContainerListLong()
  {
    super();
  }

  public ContainerListLong(Collection<? extends Long> values)
  {
    super(values);
  }

  @Override
  public String getType()
  {
    return "long";
  }
}
