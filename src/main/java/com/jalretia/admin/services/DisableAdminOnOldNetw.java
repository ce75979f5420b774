/*
 * Acts as a switch condition that always allows turning off. It refuses turning on when the config
 * reports a network edition whose Zimbra version is below 8.6.0, and in that case puts an
 * explanatory message into the given notification.
 */
package com.jalretia.admin.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;

import org.openzal.zal.lib.ZimbraVersion;

@Singleton
public class DisableAdminOnOldNetw implements SwitchCondition
{
  private final ConfigAccessor mConfigAccessor;
  private final ZimbraVersion  mZimbraVersion;

  @Inject
  public DisableAdminOnOldNetw(
      ConfigAccessor configAccessor,
      ZimbraVersion zimbraVersion
  )
  {
    mConfigAccessor = configAccessor;
    mZimbraVersion = zimbraVersion;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    // Both checks must hold for a refusal: a network install at 8.5 is refused, while 8.6.0 or any
    // non-network install passes.
    if (mConfigAccessor.isNetwork() && mZimbraVersion.lessThan(8, 6, 0)) {
      conditionNotification.setNotificationMessage(
          "The JalreTia Admin module is not compatible with this version of Zimbra Network Edition: " +
              "please see http://wiki.suite-vendor.example/wiki/Running_the_Suite_on_Zimbra_Network_Edition " +
              "for more informations about using JalreTia Suite and Zimbra Network Edition"
      );
      return false;
    }
    return true;
  }
}
