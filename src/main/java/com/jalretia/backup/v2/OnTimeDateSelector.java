/*
 * Selects the state whose time span covers a fixed instant, scanning states in list order and
 * taking the first match.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OnTimeDateSelector implements DateSelector
{



  private final long mTime;


  public OnTimeDateSelector(long time)
  {
    mTime = time;
  }

  @Override
  public boolean hasState(@NotNull List<MetadataState> metadataStateList)
  {
    for(MetadataState metadataState: metadataStateList)
    {
      // Both bounds are inclusive: a state from 100 to 200 matches times 100 and 200.
      if(metadataState.getStart() <= mTime && metadataState.getEnd() >= mTime)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public List<MetadataState> getStates(@NotNull List<MetadataState> metadataStateList)
    throws UnableToFindStateInDateError
  {
    for(MetadataState metadataState: metadataStateList)
    {
      if(metadataState.getStart() <= mTime && metadataState.getEnd() >= mTime)
      {
        return Collections.singletonList(metadataState);
      }
    }
    // The error message formats the requested time, plus the first state's start when there is
    // one, with a minute-precision pattern in the default time zone.
    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    if(metadataStateList.size() > 0)
    {
      throw new UnableToFindStateInDateError(
        dateFormat.format(mTime),
        dateFormat.format(metadataStateList.get(0).getStart()));
    }
    else
    {
      throw new UnableToFindStateInDateError(dateFormat.format(mTime));
    }
  }
}
