/*
 * Exposes a single point in time as a long value through getTime.
 */
package com.jalretia.backup.v2;

public interface StateDate
{
  long getTime();
}
