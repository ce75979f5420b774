/*
 * A switch condition for the mobile module. Turning the module off is always allowed. Turning it
 * on is allowed outright unless the config reports a network setup. In that case the property
 * override decides, and a notification message explaining the conflict is attached.
 */
package com.jalretia.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;
import com.jalretia.op.ModuleName;

@Singleton
public class OseOrNeWithMobileOverridden implements SwitchCondition
{
    private final ConfigAccessor  mConfigAccessor;
    private final CoreProperties  mCoreProperties;

    @Inject
    public OseOrNeWithMobileOverridden(
            ConfigAccessor configAccessor,
            CoreProperties coreProperties
    )
    {
        mConfigAccessor = configAccessor;
        mCoreProperties = coreProperties;
    }

    @Override
    public boolean onToOff()
    {
        // No check is needed to switch the module off.
        return true;
    }

    @Override
    public boolean offToOn(SwitchConditionNotification conditionNotification)
    {
        if(mConfigAccessor.isNetwork())
        {
            // The message is set before the override is read, so it is attached even when the
            // override lets the switch go on.
            conditionNotification.setNotificationMessage(ModuleName.MOBILE.getCommercialName() + " disabled because ZimbraSync is enabled, see wiki.mailsuite.example for more informations.");
            return mCoreProperties.getOverrideNEMobile();
        }
        else
        {
            return true;
        }
    }
}
