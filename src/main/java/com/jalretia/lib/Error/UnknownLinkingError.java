/*
 * Signals an unknown linking failure, using the UNKNOWN_LINKING_ERROR code alone.
 */
package com.jalretia.lib.Error;

public class UnknownLinkingError extends ZxError
{
  public UnknownLinkingError()
  {
    super(ErrorCode.UNKNOWN_LINKING_ERROR);
  }
}
