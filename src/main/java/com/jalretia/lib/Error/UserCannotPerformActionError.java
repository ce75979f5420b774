/*
 * Signals that a user may not perform an action, carrying both as "user" and "action".
 */
package com.jalretia.lib.Error;

public class UserCannotPerformActionError extends ZxError
{
  public UserCannotPerformActionError(String user,String action)
  {
    super(ErrorCode.USER_CANNOT_PERFORM_ACTION);
    setDetail("user", user);
    setDetail("action", action);
  }
}
