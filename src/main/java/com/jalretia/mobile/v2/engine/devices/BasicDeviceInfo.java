/*
 * Holds the identity of a device bound to an account, along with its type, user agent and EAS
 * version. Equality is defined by account id and device id alone.
 */
package com.jalretia.mobile.v2.engine.devices;

import com.jalretia.mobile.easfilter.EasVersion;

import org.jetbrains.annotations.NotNull;

public class BasicDeviceInfo
{

  private final String mAccountId;
  private final String mDeviceId;
  private final String mDeviceType;
  private final String mUserAgent;
  private final EasVersion mEasVersion;

  /**
   * accountId and deviceId must be non-null because equals and hashCode dereference them. The
   * other fields may be null and take no part in equality.
   */
  public BasicDeviceInfo(@NotNull String accountId, @NotNull String deviceId, String deviceType, String userAgent, EasVersion easVersion )
  {
    mAccountId = accountId;
    mDeviceId = deviceId;
    mDeviceType = deviceType;
    mUserAgent = userAgent;
    mEasVersion = easVersion;
  }


  public String getAccountId()
  {
    return mAccountId;
  }

  public String getDeviceId()
  {
    return mDeviceId;
  }

  public String getDeviceType()
  {
    return mDeviceType;
  }

  public String getUserAgent()
  {
    return mUserAgent;
  }

  public EasVersion getEasVersion()
  {
    return mEasVersion;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Comparing exact classes keeps a subclass instance from equaling a base instance, or another
    // subclass, with the same ids.
    if (o == null || getClass() != o.getClass()) return false;

    BasicDeviceInfo that = (BasicDeviceInfo) o;

    if (!mAccountId.equals(that.mAccountId)) return false;
    if (!mDeviceId.equals(that.mDeviceId)) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Combines only the two fields that equals checks, as 31 times the accountId hash plus the
    // deviceId hash, so equal objects hash alike.
    int result = mAccountId.hashCode();
    result = 31 * result + mDeviceId.hashCode();
    return result;
  }


}
