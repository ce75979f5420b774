/*
 * Signals statistics that could not be updated, using the UNABLE_TO_UPDATE_STATS code alone.
 */
package com.jalretia.lib.Error;

public class UnableToUpdateStatsError extends ZxError
{
  public UnableToUpdateStatsError()
  {
    super(ErrorCode.UNABLE_TO_UPDATE_STATS);
  }
}
