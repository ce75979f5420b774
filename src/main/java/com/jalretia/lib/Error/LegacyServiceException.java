/*
 * An error with no details, carrying only the SERVICE_EXCEPTION code.
 */
package com.jalretia.lib.Error;

public class LegacyServiceException extends ZxError
{
  public LegacyServiceException()
  {
    super(ErrorCode.SERVICE_EXCEPTION);
  }
}
