/*
 * Decides whether the indexer-manager service switch may change state. Turning it off is always
 * allowed. Turning it on is refused, with a message set on the notification, when the config
 * accessor reports a network installation or the local server config forbids starting indexing.
 */
package com.jalretia.powerstore.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;

import org.openzal.zal.Provisioning;

@Singleton
public class DisableIndexingCondition implements SwitchCondition
{
  private final ConfigAccessor mConfigAccessor;
  private final ConfigProvider mConfigProvider;
  private final Provisioning   mProvisioning;

  @Inject
  public DisableIndexingCondition(
    ConfigAccessor configAccessor,
    ConfigProvider configProvider,
    Provisioning provisioning)
  {
    mConfigAccessor = configAccessor;
    mConfigProvider = configProvider;
    mProvisioning = provisioning;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification n)
  {
    // The local server config is looked up on every call, so a changed attribute takes effect on
    // the next attempt.
    ServerConfig serverConfig = mConfigProvider.getServerConfig(mProvisioning.getLocalServer());
    // The network check comes first, so its message is the one shown when both conditions would
    // refuse.
    if(mConfigAccessor.isNetwork())
    {
      n.setNotificationMessage("Can't start indexer-manager service because you are on Zimbra Network");
      return false;
    }
    if(!serverConfig.canStartIndexingService())
    {
      n.setNotificationMessage("Can't start indexer-manager service because canStartIndexingService Attribute is false");
      return false;
    }
    return true;
  }
}
