/*
 * Signals an error report that could not be sent, using the UNABLE_TO_SEND_ERROR_REPORT code
 * alone.
 */
package com.jalretia.lib.Error;

public class UnableToSendErrorReportError extends ZxError
{
  public UnableToSendErrorReportError()
  {
    super(ErrorCode.UNABLE_TO_SEND_ERROR_REPORT);
  }
}
