/*
 * Lists the four kinds of change that a store listener can be notified about.
 */
package com.jalretia.backup.v2;

public enum StoreEvent
{
  NEW,
  UPDATE,
  DELETE,
  PURGE
}
