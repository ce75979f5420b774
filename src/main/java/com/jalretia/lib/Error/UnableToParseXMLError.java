/*
 * XML parse failure that stores the throwable's message as details, so err must be non-null.
 */
package com.jalretia.lib.Error;

public class UnableToParseXMLError extends ZxError
{
  public UnableToParseXMLError(Throwable err)
  {
    super(ErrorCode.UNABLE_TO_PARSE_XML);
    setDetail("details", err.getMessage());
  }
}
