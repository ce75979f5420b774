/*
 * Extends the basic device identity with a last-seen time held as a long, given either field by
 * field or copied from an existing BasicDeviceInfo.
 */
package com.jalretia.mobile.v2.engine.devices;

import com.jalretia.mobile.easfilter.EasVersion;

import org.jetbrains.annotations.NotNull;

public class ActiveDeviceInfo extends BasicDeviceInfo
{

  private final long mLastSeen;

  /**
   * Equality still rests only on account and device id. The inherited getClass check means the
   * result never equals the BasicDeviceInfo it was built from.
   */
  public ActiveDeviceInfo( BasicDeviceInfo basicDeviceInfo, long lastSeen )
  {
    this(
            basicDeviceInfo.getAccountId(),
            basicDeviceInfo.getDeviceId(),
            basicDeviceInfo.getDeviceType(),
            basicDeviceInfo.getUserAgent(),
            basicDeviceInfo.getEasVersion(),
            lastSeen
    );
  }

  public ActiveDeviceInfo( @NotNull String accountId, @NotNull String deviceId, String deviceType, String userAgent, EasVersion easVersion, long lastSeen )
  {
    super(accountId, deviceId, deviceType, userAgent, easVersion);
    mLastSeen = lastSeen;
  }

  public long getLastSeen()
  {
    return mLastSeen;
  }

}
