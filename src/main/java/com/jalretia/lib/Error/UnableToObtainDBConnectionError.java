/*
 * Database connection failure that passes ERROR severity straight to the superclass constructor,
 * with no details.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class UnableToObtainDBConnectionError extends ZxError
{
  public UnableToObtainDBConnectionError()
  {
    super(SeverityLevel.ERROR, ErrorCode.UNABLE_TO_OBTAIN_DB_CONNECTION);
  }
}
