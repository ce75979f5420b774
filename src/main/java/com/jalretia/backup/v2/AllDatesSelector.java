/*
 * Date selector that keeps every state. It reports a state whenever the list is non-empty and
 * returns the list unchanged.
 */
package com.jalretia.backup.v2;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AllDatesSelector implements DateSelector
{
  public AllDatesSelector()
  {
  }

  @Override
  public boolean hasState(@NotNull List<MetadataState> metadataStateList)
  {
    return metadataStateList.size() > 0;
  }

  @Override
  public List<MetadataState> getStates(@NotNull List<MetadataState> metadataStateList)
  {
    return metadataStateList;
  }

  @Override
  public boolean equals(Object object) {
    // Any two instances are equal, and the constant hash keeps that consistent with equals.
    return object instanceof AllDatesSelector;
  }

  @Override
  public int hashCode()
  {
    return 133333;
  }
}
