/*
 * Identifies a registration by account id and device id; equals and hashCode use both values,
 * which makes this the publisher's map key. Both values must be non-null, because equals and
 * hashCode call methods on them. hashCode combines them as 31 times the account hash plus the
 * device hash.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

public class ObserverKey
{
  private final String mAccountId;
  private final DeviceId mDeviceId;

  public ObserverKey( String accountId, DeviceId deviceId )
  {
    mAccountId = accountId;
    mDeviceId = deviceId;
  }

  public String getAccountId()
  {
    return mAccountId;
  }

  public DeviceId getDeviceId()
  {
    return mDeviceId;
  }

  @Override
  public boolean equals( Object o )
  {
    if ( this == o ) return true;
    if ( o == null || getClass() != o.getClass() ) return false;

    ObserverKey that = (ObserverKey) o;

    if ( !mAccountId.equals( that.mAccountId ) ) return false;
    if ( !mDeviceId.equals( that.mDeviceId ) ) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = mAccountId.hashCode();
    result = 31 * result + mDeviceId.hashCode();
    return result;
  }

  @Override
  public String toString()
  {
    return "ObserverKey(" + mAccountId + "/" + mDeviceId + ")";
  }
}
