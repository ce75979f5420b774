/*
 * An error with no details, carrying only the NO_SECONDARY_STORE code.
 */
package com.jalretia.lib.Error;

public class NoSecondaryStoreSetError extends ZxError
{

  public NoSecondaryStoreSetError()
  {
    super(ErrorCode.NO_SECONDARY_STORE);
  }
}
