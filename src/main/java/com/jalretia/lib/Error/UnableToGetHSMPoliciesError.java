/*
 * Error with the UNABLE_TO_GET_HSM_POLICIES code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToGetHSMPoliciesError extends ZxError
{
  public UnableToGetHSMPoliciesError()
  {
    super(ErrorCode.UNABLE_TO_GET_HSM_POLICIES);
  }
}
