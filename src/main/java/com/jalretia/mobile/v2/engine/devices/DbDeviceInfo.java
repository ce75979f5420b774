/*
 * Carries a stored device row with provisioning, policy, status and timestamp data on top of the
 * basic device identity. Status is a byte compared against five constants, and getStatusString
 * turns it into a text label. Equality and hashing come unchanged from BasicDeviceInfo.
 */
package com.jalretia.mobile.v2.engine.devices;

import com.jalretia.mobile.easfilter.EasVersion;

import java.util.Date;

public class DbDeviceInfo extends BasicDeviceInfo
{

  private final boolean mProvisionable;
  private final byte mStatus;
  /**
   * Exposed through getProvisionKey.
   */
  private final int  mPolicyKey;
  private final String mRecoveryPassword;
  private final Date mFirstSeen;
  private final Date mLastSeen;
  private final Date mLastProtocolUsage;
  private final long mRemoteWipeAck;
  private final String mPolicyValues;

  /**
   * Status codes 0 to 4 stored in mStatus. getStatusString maps each to a label and any other byte
   * to unknown(n).
   */
  public static final byte STATUS_DEVICE_NEEDPROV = (byte)0;
  public static final byte STATUS_DEVICE_OK = (byte)1;
  public static final byte STATUS_DEVICE_SUSPENDED = (byte)2;
  public static final byte STATUS_DEVICE_WIPE_REQUESTED = (byte)3;
  public static final byte STATUS_DEVICE_WIPE_COMPLETED = (byte)4;

  /**
   * None of these extra fields, status and dates included, affect equals or hashCode, which
   * compare only account and device id.
   */
  public DbDeviceInfo(String accountId, String deviceId, String deviceType, String userAgent,
                      EasVersion easVersion,
                      boolean provisionable, byte status, int policyKey, String recoveryPassword,
                      Date firstSeen, Date lastSeen, Date lastProtocolUsage, long remoteWipeAck,
                      String policyValues)
  {
    super(accountId, deviceId, deviceType, userAgent, easVersion);
    mStatus = status;
    mProvisionable = provisionable;
    mPolicyKey = policyKey;
    mRecoveryPassword = recoveryPassword;
    mFirstSeen = firstSeen;
    mLastSeen = lastSeen;
    mLastProtocolUsage = lastProtocolUsage;
    mRemoteWipeAck = remoteWipeAck;
    mPolicyValues = policyValues;
  }


  public boolean isProvisionable()
  {
    return mProvisionable;
  }


  public int getProvisionKey()
  {
    return mPolicyKey;
  }


  public String getRecoveryPassword()
  {
    return mRecoveryPassword;
  }


  public long getRemoteWipeAck()
  {
    return mRemoteWipeAck;
  }


  public String getPolicyValues()
  {
    // A null policy string is returned as an empty string, so callers get a non-null value.
    if(mPolicyValues == null)
      return "";
    return mPolicyValues;
  }

  public Date getFirstSeen()
  {
    return mFirstSeen;
  }

  public Date getLastSeen()
  {
    return mLastSeen;
  }

  public Date getLastProtocolUsage()
  {
    return mLastProtocolUsage;
  }

  public byte getStatus()
  {
    return mStatus;
  }

  public String getStatusString()
  {
    switch(mStatus)
    {
      case STATUS_DEVICE_OK: {
        return "ok";
      }
      case STATUS_DEVICE_NEEDPROV: {
        return "needsProvisioning";
      }
      case STATUS_DEVICE_SUSPENDED: {
        return "suspended";
      }
      case STATUS_DEVICE_WIPE_COMPLETED: {
        return "wipeCompleted";
      }
      case STATUS_DEVICE_WIPE_REQUESTED: {
        return "wipeRequested";
      }
      // Values outside the five constants yield a label instead of failing; for example, a status
      // of 7 gives unknown(7).
      default: {
        return "unknown(" + mStatus + ")";
      }
    }
  }



}
