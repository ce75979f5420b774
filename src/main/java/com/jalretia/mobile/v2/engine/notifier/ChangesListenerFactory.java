/*
 * Creates a new ChangesListener; ChangesCollectorImpl calls it once for each mailbox it starts
 * watching.
 */
package com.jalretia.mobile.v2.engine.notifier;

public interface  ChangesListenerFactory
{
  public ChangesListener create();
}
