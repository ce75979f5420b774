/*
 * Signals a mobile authentication failure for a user that was not found, under "user".
 */
package com.jalretia.lib.Error;

public class UserDoesNotExistsError extends MobileAuthenticationError
{
  public UserDoesNotExistsError(String user)
  {
    super(ErrorCode.USER_DOES_NOT_EXISTS);
    setDetail("user", user);
  }
}
