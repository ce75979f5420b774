/*
 * Answers three yes/no questions about provisioning and a pending device wipe.
 */
package com.jalretia.mobile.v2.as.assembler;

public interface ProvisionChecker
{
  boolean provisioningUpdateRequired();

  boolean isWipePending();

  boolean isProvisioningEnabled();
}
