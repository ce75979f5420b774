/*
 * Holds one name string, and toString returns it unchanged.
 */
package com.jalretia.lib.switches;

import org.jetbrains.annotations.NotNull;

/**
 * The name of a service switch, as listed among the services a property relates to.
 */
public class ServiceName
{
  private final String mName;

  public ServiceName(@NotNull String name)
  {
    mName = name;
  }

  @Override
  public String toString()
  {
    return mName;
  }
}
