/*
 * An error with no details, carrying only the NO_CHANGES_SPECIFIED code.
 */
package com.jalretia.lib.Error;

public class NoChangeSpecifiedError extends ZxError
{
  public NoChangeSpecifiedError()
  {
    super(ErrorCode.NO_CHANGES_SPECIFIED);
  }
}
