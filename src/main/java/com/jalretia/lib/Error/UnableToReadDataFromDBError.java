/*
 * Error with the UNABLE_TO_READ_DATA_FROM_DB code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToReadDataFromDBError extends ZxError
{
  public UnableToReadDataFromDBError()
  {
    super(ErrorCode.UNABLE_TO_READ_DATA_FROM_DB);
  }
}
