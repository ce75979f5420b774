/*
 * Signals a filter that could not be removed, using the UNABLE_TO_REMOVE_FILTER code with no
 * details.
 */
package com.jalretia.lib.Error;

public class UnableToRemoveFilterError extends ZxError
{
  public UnableToRemoveFilterError()
  {
    super(ErrorCode.UNABLE_TO_REMOVE_FILTER);
  }
}
