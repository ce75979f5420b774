/*
 * Provisioning error that substitutes the PARTIAL_PROVISIONING_NOT_ALLOWED code for the default
 * one.
 */
package com.jalretia.lib.Error;

public class PartialProvisioningNotAllowedError extends NeededProvisioningError
{
  public PartialProvisioningNotAllowedError()
  {
    super(ErrorCode.PARTIAL_PROVISIONING_NOT_ALLOWED);
  }
}
