/*
 * Error for a JSON string that failed to parse, recording the input json and the error text.
 */
package com.jalretia.lib.Error;

public class UnableToParseJSONStringError extends ZxError
{
  public UnableToParseJSONStringError(String json, String error)
  {
    super(ErrorCode.UNABLE_TO_PARSE_JSON_STRING);
    setDetail("json", json);
    setDetail("error", error);
  }
}
