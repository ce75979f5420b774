/*
 * Carries the outcome of preparing a sync factory: either the factory, or the InvalidSyncKeyEvent
 * reported in its place. Each public constructor sets exactly one of the two fields. Callers check
 * hasFailed first, then take the event or the factory.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.events.Event;
import com.jalretia.mobile.v2.as.events.InvalidSyncKeyEvent;

/**
 * Container for a syncActionFactory
 */
public class ActionFactoryWithSyncStateContainer
{
  private final ActionFactoryWithSyncState mActionFactoryWithSyncState;
  private final InvalidSyncKeyEvent mInvalidSyncKeyEvent;

  public ActionFactoryWithSyncStateContainer(ActionFactoryWithSyncState actionFactoryWithSyncState)
  {
    this(actionFactoryWithSyncState, null);
  }

  public ActionFactoryWithSyncStateContainer(InvalidSyncKeyEvent invalidSyncKeyEvent)
  {
    this(null, invalidSyncKeyEvent);
  }

  private ActionFactoryWithSyncStateContainer(
      ActionFactoryWithSyncState actionFactoryWithSyncState, InvalidSyncKeyEvent invalidSyncKeyEvent)
  {
    mActionFactoryWithSyncState = actionFactoryWithSyncState;
    mInvalidSyncKeyEvent = invalidSyncKeyEvent;
  }

  public boolean hasFailed()
  {
    // Decides only on the event field, so a container built from a factory always reports success.
    return mInvalidSyncKeyEvent != null;
  }

  public Event getInvalidSyncKeyEvent()
  {
    // Returns null when the container holds a factory.
    return mInvalidSyncKeyEvent;
  }

  public ActionFactoryWithSyncState getSyncActionFactory()
  {
    // Throws a RuntimeException with no message, so calling this without checking hasFailed fails
    // without any hint.
    if(mActionFactoryWithSyncState == null) {
      throw new RuntimeException();
    }
    return mActionFactoryWithSyncState;
  }
}
