/*
 * An error with no details, carrying only the MIME_MESSAGE_PARSING_ERROR code.
 */
package com.jalretia.lib.Error;

public class MIMEMessageParsingError extends ZxError
{
  public MIMEMessageParsingError()
  {
    super(ErrorCode.MIME_MESSAGE_PARSING_ERROR);
  }
}
