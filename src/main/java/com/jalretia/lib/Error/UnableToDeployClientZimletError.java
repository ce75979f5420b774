/*
 * Client zimlet deployment failure, with free-text details stored under the details key.
 */
package com.jalretia.lib.Error;

public class UnableToDeployClientZimletError extends ZxError
{
  public UnableToDeployClientZimletError(String details)
  {
    super(ErrorCode.UNABLE_TO_DEPLOY_CLIENT_ZIMLET);
    setDetail("details", details);
  }
}
