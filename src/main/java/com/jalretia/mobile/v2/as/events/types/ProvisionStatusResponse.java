/*
 * Pairs each provisioning result with the status number written to the device, read back through
 * getCode.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * Status of a Provision response and of its policy.
 */
public enum ProvisionStatusResponse
{
  Success(1),
  NoPolicyForThisClient(2);

  private final int mCode;

  ProvisionStatusResponse(int code)
  {
    mCode = code;
  }

  public int getCode()
  {
    return mCode;
  }
}
