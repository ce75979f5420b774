/*
 * Container kind of ContainerListImpl that reports "container"; ContainerImpl stores its container
 * lists in this type, and getListContainer either returns one or builds one.
 */
package com.jalretia.lib;

import java.util.Collection;

/**
 * A list of Container values.
 */
public class ContainerListContainer
  extends ContainerListImpl<Container>
{
  public ContainerListContainer()
  {
    super();
  }

  public ContainerListContainer(Collection<? extends Container> values)
  {
    super(values);
  }

  @Override
  public String getType()
  {
    return "container";
  }
}
