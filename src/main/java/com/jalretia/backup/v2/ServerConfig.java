/*
 * Immutable pairing of a timestamp with a Container, both fixed at construction and exposed only
 * through getters.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Container;

public class ServerConfig
{
  public ServerConfig(long time, Container container)
  {
    this.mTime = time;
    this.mContainer = container;
  }

  public Container getContainer()
  {
    return this.mContainer;
  }

  public long getTime()
  {
    return this.mTime;
  }

  private final long mTime;
  private final Container mContainer;
}
