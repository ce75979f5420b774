/*
 * Wraps a device id string. The full value is used for equality, hashing and display, and a
 * length-capped form is used for database storage.
 */
package com.jalretia.mobile.v2.engine.syncstate;

public class DeviceId
{
  private final String mDeviceId;

  public DeviceId(String deviceId)
  {
    mDeviceId = deviceId;
  }

  public String getCompleteDeviceId()
  {
    return mDeviceId;
  }

  public String getDatabaseRepresentation()
  {
    // Ids over 48 chars are cut to 40 chars plus the hex of String.hashCode, which has at most 8
    // digits, so the result never exceeds 48; for example, a 60-char id becomes 40 + up to 8
    // chars. Ids of 48 chars or fewer are stored unchanged.
    if(mDeviceId.length() > 48)
    {
      int    hashCode = mDeviceId.hashCode();
      String ret      = mDeviceId.substring(0, 40);
      ret += Integer.toHexString(hashCode);
      return ret;
    }
    return mDeviceId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DeviceId deviceId = (DeviceId) o;

    if (!mDeviceId.equals(deviceId.mDeviceId)) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    return mDeviceId.hashCode();
  }

  @Override
  public String toString()
  {
    return mDeviceId;
  }
}
