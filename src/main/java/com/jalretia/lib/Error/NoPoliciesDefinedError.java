/*
 * An error with no details, carrying only the NO_POLICIES_DEFINED code.
 */
package com.jalretia.lib.Error;

public class NoPoliciesDefinedError extends ZxError
{
  public NoPoliciesDefinedError()
  {
    super(ErrorCode.NO_POLICIES_DEFINED);
  }
}
