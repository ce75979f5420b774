/*
 * Provisioning error that defaults to NEEDED_PROVISIONING_ERROR; the second constructor lets
 * subclasses substitute a more specific code.
 */
package com.jalretia.lib.Error;

public class NeededProvisioningError extends ZxError
{
  public NeededProvisioningError()
  {
    super(ErrorCode.NEEDED_PROVISIONING_ERROR);
  }

  public NeededProvisioningError(ErrorCode code)
  {
    super(code);
  }
}
