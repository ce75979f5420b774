/*
 * Error saying that the metadata of one item, given by type and id, holds duplicated states, with
 * the duplicate count kept both as a detail and as a field. CoherencyCheckExceptionReceiver sums
 * getDuplicates() instead of listing these errors.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCode;

public class CoherencyCheckFoundDuplicatedStates extends CoherencyCheckException
{
  private final String mId;
  private final int    mDuplicates;

  public String getId()
  {
    return mId;
  }

  public int getDuplicates()
  {
    return mDuplicates;
  }

  public CoherencyCheckFoundDuplicatedStates(String type, String id, int duplicates)
  {
    super( ErrorCode.METADATA_DUPLICATED_STATES );
    mDuplicates = duplicates;
    setDetail("type", type);
    setDetail("id", id);
    setDetail("numDuplicated", duplicates);
    mId = id;
  }
}
