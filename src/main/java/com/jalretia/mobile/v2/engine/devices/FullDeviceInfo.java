/*
 * Extends a stored device row with three values computed when the device is listed: the longest
 * heartbeat interval the device asked for, whether it is online now, and whether its account has a
 * mobile password. These values are not read from the device row; they are passed in by whoever
 * builds the object, and the copying constructor forwards them with every stored field. All fields
 * are final, so a new instance is needed whenever the computed values change.
 */
package com.jalretia.mobile.v2.engine.devices;

import com.jalretia.mobile.easfilter.EasVersion;

import java.util.Date;

public class FullDeviceInfo extends DbDeviceInfo
{

  private final boolean mIsOnline;
  private final boolean mHasMobilePassword;
  /**
   * In milliseconds; 0 when no Sync or Ping interval was cached, or when computing the values
   * failed.
   */
  private final long    mLastPingTimeout;

  public boolean hasMobilePassword()
  {
    return mHasMobilePassword;
  }

  public boolean isOnline()
  {
    return mIsOnline;
  }

  public long getLastPingTimeout()
  {
    return mLastPingTimeout;
  }

  /**
   * Copies every stored field from the given row; the row's provision key becomes the policyKey
   * argument of the full constructor.
   */
  public FullDeviceInfo(DbDeviceInfo dbDeviceInfo,
                        long lastPingTimeout,
                        boolean isOnline,
                        boolean hasMobilePassword)
  {
    this(dbDeviceInfo.getAccountId(),
         dbDeviceInfo.getDeviceId(),
         dbDeviceInfo.getDeviceType(),
         dbDeviceInfo.getUserAgent(),
         dbDeviceInfo.getEasVersion(),
         dbDeviceInfo.isProvisionable(),
         dbDeviceInfo.getStatus(),
         dbDeviceInfo.getProvisionKey(),
         dbDeviceInfo.getRecoveryPassword(),
         dbDeviceInfo.getFirstSeen(),
         dbDeviceInfo.getLastSeen(),
         dbDeviceInfo.getLastProtocolUsage(),
         dbDeviceInfo.getRemoteWipeAck(),
         dbDeviceInfo.getPolicyValues(),
         lastPingTimeout,
         isOnline,
         hasMobilePassword);
  }

  /**
   * The first fourteen parameters go straight to DbDeviceInfo in the same order, and the last
   * three are stored here.
   */
  public FullDeviceInfo(final String accountId,
                        final String deviceId,
                        final String deviceType,
                        final String userAgent,
                        final EasVersion easVersion,
                        final boolean provisionable,
                        final byte status,
                        final int policyKey,
                        final String recoveryPassword,
                        final Date firstSeen,
                        final Date lastSeen,
                        final Date lastProtocolUsage,
                        final long remoteWipeAck,
                        final String policyValues,
                        final long lastPingTimeout,
                        final boolean isOnline,
                        final boolean hasMobilePassword)
  {
    super(accountId,
          deviceId,
          deviceType,
          userAgent,
          easVersion,
          provisionable,
          status,
          policyKey,
          recoveryPassword,
          firstSeen,
          lastSeen,
          lastProtocolUsage,
          remoteWipeAck,
          policyValues);
    mLastPingTimeout = lastPingTimeout;
    mIsOnline = isOnline;
    mHasMobilePassword = hasMobilePassword;
  }
}
