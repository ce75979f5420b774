/*
 * Signals an action that was not recognized, carrying it under "action".
 */
package com.jalretia.lib.Error;

public class UnknownActionError extends ZxError
{
  public UnknownActionError(String action)
  {
    super(ErrorCode.UNKNOWN_ACTION);
    setDetail("action", action);
  }
}
