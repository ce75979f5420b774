/*
 * A chat error built either from a specific error code or from free text filed under
 * GENERIC_ERROR.
 */
package com.jalretia.newchat.exceptions;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;

/**
 * A chat request that cannot be served; the String form carries its text in the "message" detail.
 */
public class ChatException extends ZxError
{
  public ChatException(ErrorCode errorCode)
  {
    super(errorCode);
  }

  public ChatException(String message)
  {
    super(ErrorCode.GENERIC_ERROR);
    setDetail("message", message);
  }
}
