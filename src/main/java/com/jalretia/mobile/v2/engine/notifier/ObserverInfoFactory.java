/*
 * Builds an ObserverInfo from a changes observer and its timeout timer.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.jalretia.lib.activities.ActivityTimer;

public interface ObserverInfoFactory
{
  ObserverInfo create( ChangesObserver changesObserver, ActivityTimer activityTimer );
}
