/*
 * Holds a list of domain setting rows. The no-argument constructor starts an empty list, and the
 * other keeps the given collection itself.
 */
package com.jalretia.admin;

import java.util.ArrayList;
import java.util.Collection;

public class ZxDomainSettings
{
    public Collection<ZxDomainSettingRow> settingList;
    public ZxDomainSettings()
    {
        settingList = new ArrayList<ZxDomainSettingRow>();
    }
    public ZxDomainSettings(Collection<ZxDomainSettingRow> settingList)
    {
        this.settingList = settingList;
    }
}
