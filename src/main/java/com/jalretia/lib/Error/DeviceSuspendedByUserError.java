/*
 * Mobile-not-enabled error for a device the user suspended; it carries no details.
 */
package com.jalretia.lib.Error;

public class DeviceSuspendedByUserError extends MobileNotEnabledError {
  public DeviceSuspendedByUserError() {
    super(ErrorCode.DEVICE_SUSPENDED_BY_USER);
  }
}
