/*
 * Switch condition that lets a service turn on only when the given version is at least the
 * required one, and always lets it turn off.
 */
package com.jalretia.chat.services;

import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;

import org.openzal.zal.lib.ZimbraVersion;

public class AtLeastZimbraVersion implements SwitchCondition
{
  private final ZimbraVersion mZimbraVersion;
  private final ZimbraVersion mAtLeast;

  public AtLeastZimbraVersion(ZimbraVersion zimbraVersion, ZimbraVersion atLeast)
  {
    mZimbraVersion = zimbraVersion;
    mAtLeast = atLeast;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification n)
  {
    // The message is set on every attempt, even when the check passes.
    n.setNotificationMessage("Service works only with Zimbra " + mAtLeast.toString() + " or greater");
    return mZimbraVersion.isAtLeast(mAtLeast);
  }
}
