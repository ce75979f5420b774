/*
 * Thin error that takes any ErrorCode and serves as the parent of the account-type rejection
 * error.
 */
package com.jalretia.lib.Error;

public class MobileNotEnabledError extends ZxError
{
  public MobileNotEnabledError(ErrorCode err)
  {
    super(err);
  }
}
