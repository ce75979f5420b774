/*
 * Value key that groups requests by device type and EAS version, usable in hash maps and sets.
 */
package com.jalretia.mobile.v2.as;

import com.jalretia.mobile.easfilter.EasVersion;

/**
 * Identifies a kind of device speaking one EAS version: the device type, case-insensitive, and
 * the version.
 */
public class DeviceKey
{
  private final String     mDeviceType;
  private final EasVersion mEasVersion;

  public DeviceKey(Context context)
  {
    // Lower-casing here makes "iPhone" and "iphone" one key; a null device type throws.
    mDeviceType = context.getDeviceType().toLowerCase();
    mEasVersion = context.getEasVersion();
  }

  @Override
  public boolean equals(Object o)
  {
    if( this == o )
    {
      return true;
    }
    if( o == null || getClass() != o.getClass() )
    {
      return false;
    }
    DeviceKey that = (DeviceKey) o;
    // A null EAS version equals only another null version.
    return mDeviceType.equals(that.mDeviceType) &&
      (mEasVersion == null ? that.mEasVersion == null : mEasVersion.equals(that.mEasVersion));
  }

  @Override
  public int hashCode()
  {
    // Uses the same lowered type and version as equals, so equal keys always hash alike.
    return 31 * mDeviceType.hashCode() + (mEasVersion == null ? 0 : mEasVersion.hashCode());
  }

  @Override
  public String toString()
  {
    return mDeviceType + "/" + mEasVersion;
  }
}
