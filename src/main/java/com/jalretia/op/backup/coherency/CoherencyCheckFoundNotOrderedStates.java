/*
 * Coherency-check exception with the INVALID_JSON_STATE code rather than the backup-metadata code
 * of the other checks. The type and id go both into the error details and into fields returned by
 * getType and getId.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCode;

/**
 * Marks metadata whose states are not in ascending order of start date.
 */
public class CoherencyCheckFoundNotOrderedStates extends CoherencyCheckException
{
  private final String mType;
  private final String mId;

  public CoherencyCheckFoundNotOrderedStates(String type, String id)
  {
    super( ErrorCode.INVALID_JSON_STATE );
    setDetail("type", type);
    setDetail("id", id);
    mType = type;
    mId = id;
  }

  public String getType()
  {
    return mType;
  }

  public String getId()
  {
    return mId;
  }
}
