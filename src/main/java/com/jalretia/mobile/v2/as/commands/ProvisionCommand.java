/*
 * Carries a Provision request. The policy, the device information and the wipe acknowledgement are
 * each optional, so one type covers both the policy request and its acknowledgement.
 */
package com.jalretia.mobile.v2.as.commands;

import com.jalretia.mobile.v2.as.parsers.DeviceInformation;
import com.jalretia.mobile.v2.as.parsers.provisionutils.Policy;

/**
 * Provision request: a policy request or acknowledgement, the device information (EAS 14.1) and
 * the acknowledgement of a remote wipe.
 */
public class ProvisionCommand implements Command
{
  /**
   * The two outcomes a device can report for a remote wipe.
   */
  public enum WipeStatus
  {
    Success,
    Failed
  }

  /**
   * Each part is absent when the request did not include it.
   */
  private final Optional<Policy>            mPolicy;
  private final Optional<DeviceInformation> mDeviceInformation;
  private final Optional<WipeStatus>        mWipeStatus;

  public ProvisionCommand(
    Optional<Policy> policy,
    Optional<DeviceInformation> deviceInformation,
    Optional<WipeStatus> wipeStatus
  )
  {
    mPolicy = policy;
    mDeviceInformation = deviceInformation;
    mWipeStatus = wipeStatus;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<Policy> getPolicy()
  {
    return mPolicy;
  }

  public Optional<WipeStatus> getWipeStatus()
  {
    return mWipeStatus;
  }
}
