/*
 * Contract for applying an operation to one observer-key and tracking-info map entry.
 */
package com.jalretia.mobile.v2.engine.notifier;

import java.util.Map;

interface Executer
{
  void execute( Map.Entry<ObserverKey, TrackChangesInfo> entry );
}
