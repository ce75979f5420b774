/*
 * Decides, from the device row in the database and the request context, whether the device must
 * run Provision, and whether a remote wipe is waiting. Both answers start from readDevice, which
 * loads the row of the request's account and device id. Any failure there is treated as "no row",
 * so neither answer blocks the device. The device-management switch comes from MobileProperties
 * and is read on each call.
 */
package com.jalretia.mobile.v2.engine.assembler;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.properties.MobileProperties;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.ProvisionChecker;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;

/**
 * Provisioning state of the request's device. A device with a wipe requested must provision (the
 * Provision command delivers the wipe whether device management is on or off). With device
 * management enabled, a device must also provision again while its policies are sent but not
 * confirmed or while the policy key of the request is not the one last sent to it. A device whose
 * row cannot be read is never held back.
 */
public class ProvisionCheckerImpl implements ProvisionChecker
{
  private final DeviceDbManager  mDeviceDbManager;
  private final MobileProperties mMobileProperties;
  private final MailboxManager   mMailboxManager;
  private final Context          mContext;

  @Inject
  public ProvisionCheckerImpl(
    DeviceDbManager deviceDbManager,
    MobileProperties mobileProperties,
    MailboxManager mailboxManager,
    @Assisted Context context
  )
  {
    mDeviceDbManager = deviceDbManager;
    mMobileProperties = mobileProperties;
    mMailboxManager = mailboxManager;
    mContext = context;
  }

  /**
   * Returns null instead of throwing for any exception, including a missing mailbox, so callers
   * treat an unreadable device like an unknown one.
   */
  @Nullable
  private DbDeviceInfo readDevice()
  {
    try
    {
      Mailbox mailbox = mMailboxManager.getMailboxByAccount(mContext.getAccount());
      return mDeviceDbManager.readDevicesInfo(mailbox, new DeviceId(mContext.getDeviceId()));
    }
    catch( Exception e )
    {
      ZELog.mobile.debug("Unable to read device " + mContext.getDeviceId() + ": " + Utils.exceptionToString(e));
      return null;
    }
  }

  @Override
  public boolean provisioningUpdateRequired()
  {
    DbDeviceInfo deviceInfo = readDevice();
    if( deviceInfo == null )
    {
      return false;
    }
    // The wipe check comes before the device-management check, so a wipe request forces
    // provisioning even when device management is off.
    if( deviceInfo.getStatus() == DbDeviceInfo.STATUS_DEVICE_WIPE_REQUESTED )
    {
      return true;
    }
    if( !isProvisioningEnabled() )
    {
      return false;
    }
    // A device in the need-provisioning status must provision again whatever policy key it sends.
    if( deviceInfo.getStatus() == DbDeviceInfo.STATUS_DEVICE_NEEDPROV )
    {
      return true;
    }
    // A stored key of 0 always requires provisioning. Otherwise the decimal text of the stored key
    // must equal the request's policy key: stored 12345 with request "12345" gives false, while
    // stored 12345 with a missing or different key gives true.
    return deviceInfo.getProvisionKey() == 0 || !String.valueOf(deviceInfo.getProvisionKey()).equals(mContext.getPolicyKey());
  }

  @Override
  public boolean isWipePending()
  {
    // A row that cannot be read counts as no pending wipe.
    DbDeviceInfo deviceInfo = readDevice();
    return deviceInfo != null && deviceInfo.getStatus() == DbDeviceInfo.STATUS_DEVICE_WIPE_REQUESTED;
  }

  @Override
  public boolean isProvisioningEnabled()
  {
    return mMobileProperties.isProvisioningEnabled();
  }
}
