/*
 * Kinds of event: start, end, one collection synced, collections changed.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

public enum EventType {
  Start,
  End,
  CollectionSynced,
  CollectionsChanges
}
