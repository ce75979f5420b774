/*
 * Checks a list of metadata states in order. check resets the ordering state, then calls
 * checkState for each state to get a comparable map. It reports states whose start time does not
 * strictly increase and consecutive states whose maps are equal. Subclasses override checkState to
 * add their own checks and call super to keep the ordering logic. mLastStart is shared between the
 * two methods.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.MetadataState;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.backup.MetadataHasNoStatesException;

import java.util.List;
import java.util.Map;

public class CoherencyCheckMetadata
{
  protected final CoherencyCheckExceptionReceiver mExceptionReceiver;
  private long mLastStart;

  protected CoherencyCheckMetadata(
      CoherencyCheckExceptionReceiver exceptionReceiver
  )
  {
    this.mExceptionReceiver = exceptionReceiver;
    mLastStart = 0;
  }

  protected Map<String, Object> checkState(MetadataState state, String type, String id) throws VfsError
  {
    // Equal starts also count as out of order: starts 100 then 100 are reported.
    if(mLastStart >= state.getStart())
    {
      mExceptionReceiver.receiveException(new CoherencyCheckFoundNotOrderedStates(type, id));
    }
    // Updated even after a report, so the next state is compared with this one.
    mLastStart = state.getStart();
    return ZEUtils.getStrippedMetadataForComparison(state);
  }

  protected void check(String type, String id, List<MetadataState> metadataStates) throws MetadataHasNoStatesException, VfsError
  {
    if(metadataStates.size() == 0)
    {
      throw new MetadataHasNoStatesException(id);
    }
    // Cleared so that the previous entity's last start cannot flag this entity's first state.
    mLastStart = 0;
    int countDuplicatedStates = 0;

    Map<String, Object> lastState = null;
    for(MetadataState state : metadataStates)
    {
      Map<String, Object> currentState = checkState(state, type, id);
      // Compares only with the last distinct state: maps A, A, A give a count of 2, and A, B, A
      // give 0.
      if(lastState != null && lastState.equals(currentState))
      {
        ++countDuplicatedStates;
        continue;
      }
      lastState = currentState;
    }
    if(countDuplicatedStates > 0)
    {
      mExceptionReceiver.receiveException(new CoherencyCheckFoundDuplicatedStates(type, id, countDuplicatedStates));
    }
  }
}
