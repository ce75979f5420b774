/*
 * Derives the invisible and offline checks by comparing the type that subclasses report from
 * getType.
 */
package com.jalretia.newchat.status;

public abstract class AbstractStatus implements Status {

  @Override
  public boolean isInvisible() {
    return getType().equals(StatusType.INVISIBLE);
  }

  @Override
  public boolean isOffline() {
    return getType().equals(StatusType.OFFLINE);
  }
}
