/*
 * Reports whether changes exist; ProbeAction asks only when changes were requested.
 */
package com.jalretia.mobile.v2.as.assembler;

public interface ChangesProbe
{
  boolean hasChanges();
}
