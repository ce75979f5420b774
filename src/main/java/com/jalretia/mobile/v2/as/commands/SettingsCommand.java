/*
 * Carries a Settings request as one Optional per section. A device can send any mix of sections,
 * and each absent Optional marks one it left out. The out of office and device information
 * sections are parsed objects, the device password is raw text, and the two information requests
 * are flags.
 */
package com.jalretia.mobile.v2.as.commands;

import com.jalretia.mobile.v2.as.parsers.settings.DeviceInformation;
import com.jalretia.mobile.v2.as.parsers.settings.OofData;

/**
 * Settings request: each section the device sent (out of office, device information, device
 * password, user information and rights management requests).
 */
public class SettingsCommand implements Command
{
  private final Optional<OofData> mOofData;
  private final Optional<DeviceInformation> mDeviceInformation;
  /**
   * The device password is kept as the text the device sent.
   */
  private final Optional<String> mDevicePassword;
  /**
   * A present value means the device asked for its user information. The flag itself is the value
   * the parser gave.
   */
  private final Optional<Boolean> mGetUserInformation;
  private final Optional<Boolean> mGetRightsManagementInformation;

  /**
   * The Optionals are taken as built by the caller, so the caller decides what counts as absent.
   */
  public SettingsCommand(Optional<OofData> oofData, Optional<DeviceInformation> deviceInformation, Optional<String> devicePassword, Optional<Boolean> getUserInformation, Optional<Boolean> getRightsManagementInformation)
  {
    mOofData = oofData;
    mDeviceInformation = deviceInformation;
    mDevicePassword = devicePassword;
    mGetUserInformation = getUserInformation;
    mGetRightsManagementInformation = getRightsManagementInformation;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<OofData> getOofData()
  {
    return mOofData;
  }

  public Optional<DeviceInformation> getDeviceInformation()
  {
    return mDeviceInformation;
  }

  public Optional<String> getDevicePassword()
  {
    return mDevicePassword;
  }

  public Optional<Boolean> getGetUserInformation()
  {
    return mGetUserInformation;
  }
}
