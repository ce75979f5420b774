/*
 * InvalidPacketError subtype carrying only the CONNECTION_EXCEPTION code.
 */
package com.jalretia.lib.Error;

public class PAPIStreamConnectionError extends InvalidPacketError
{
  public PAPIStreamConnectionError()
  {
    super(ErrorCode.CONNECTION_EXCEPTION);
  }
}
