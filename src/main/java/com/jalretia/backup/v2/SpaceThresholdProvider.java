/*
 * Supplies a single space threshold, expressed in megabytes, to its callers.
 */
package com.jalretia.backup.v2;

public interface SpaceThresholdProvider
{
  public long getSpaceThresholdInMb();
}
