/*
 * An error with no details, carrying only the NO_SUCH_ALGORITHM code.
 */
package com.jalretia.lib.Error;

public class NoSuchAlgorithmError extends ZxError
{
  public NoSuchAlgorithmError()
  {
    super(ErrorCode.NO_SUCH_ALGORITHM);
  }
}
