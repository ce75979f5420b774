/*
 * Switch condition for the chat service. Turning it off is always allowed. Turning it on is
 * refused only when the version check reports at most 7 and the local server has XMPP enabled.
 * Both collaborators are injected and queried on every transition, so the answer follows
 * provisioning at the moment of the switch.
 */
package com.jalretia.chat.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;

import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

@Singleton
public class OnlyLegacyChatDisabled implements SwitchCondition
{
  @Inject
  public OnlyLegacyChatDisabled(ZimbraVersion currentZimbraVersion, Provisioning provisioning)
  {
    mCurrentZimbraVersion = currentZimbraVersion;
    mProvisioning = provisioning;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    try
    {
      // Versions that are not at most 7 allow the start without looking at the XMPP setting.
      if (!mCurrentZimbraVersion.isAtMost(7)) {
        return true;
      }

      // The message is set before the check, so it is present even when true is returned; callers
      // should read it only after a false result.
      conditionNotification.setNotificationMessage("Zimbra XMPP service is enabled");

      return (!mProvisioning.getLocalServer().isXMPPEnabled());
    }
    catch (ZimbraException e)
    {
      // offToOn declares no checked exception, so the provisioning failure is rethrown unchecked
      // with the original as its cause.
      RuntimeException newEx = new RuntimeException("unable to access provision");
      newEx.initCause(e);
      throw newEx;
    }
  }


  private final ZimbraVersion mCurrentZimbraVersion;
  private final Provisioning mProvisioning;
}
