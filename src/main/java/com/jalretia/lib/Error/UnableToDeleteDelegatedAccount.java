/*
 * Exception carrying the UNABLE_TO_REMOVE_DELEGATED code and no extra details.
 */
package com.jalretia.lib.Error;

public class UnableToDeleteDelegatedAccount extends ZxError
{
  public UnableToDeleteDelegatedAccount()
  {
    super(ErrorCode.UNABLE_TO_REMOVE_DELEGATED);
  }
}
