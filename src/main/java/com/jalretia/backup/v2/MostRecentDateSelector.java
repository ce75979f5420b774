/*
 * Selects the last state in the list, treating list order as age order.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MostRecentDateSelector implements DateSelector
{



  @Override
  public boolean hasState(@NotNull List<MetadataState> metadataStateList)
  {
    // Any non-empty list has a most recent state.
    return metadataStateList.size() >= 1;
  }

  @Override
  public List<MetadataState> getStates(@NotNull List<MetadataState> metadataStateList) throws UnableToFindStateInDateError
  {
    if(metadataStateList.size() >= 1)
    {
      // Returns only the last element; for example, of three states, the third.
      return Collections.singletonList(metadataStateList.get(metadataStateList.size() - 1));
    }
    throw new UnableToFindStateInDateError("Most recent", "none");
  }

  /**
   * Every instance selects the same way, so all instances are equal and share one constant hash
   * code.
   */
  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof MostRecentDateSelector;
  }

  @Override
  public int hashCode()
  {
    return 13;
  }
}
