/*
 * Holds a collection of domain admin privilege rows and compares two holders by their content,
 * regardless of order. The collection constructor keeps the given reference, so later changes to
 * that collection show through.
 */
package com.jalretia.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ZxDelegationSettings
{
    public Collection<ZxDomainAdminPrivilege> settingList;
    public ZxDelegationSettings(Collection<ZxDomainAdminPrivilege> settings)
    {
        settingList = settings;
    }

    public ZxDelegationSettings()
    {
        settingList = new ArrayList<ZxDomainAdminPrivilege>();
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof ZxDelegationSettings))
        {
            return false;
        }
        ZxDelegationSettings other = (ZxDelegationSettings)o;
        // Sizes are compared first, then the rows as sets, so duplicates collapse. For example,
        // [A, A, B] and [A, B, B] have the same size and both reduce to {A, B}, so they are equal.
        if(other.settingList.size() != this.settingList.size())
        {
            return false;
        }
        {
            Set<ZxDomainAdminPrivilege> a = new HashSet<ZxDomainAdminPrivilege>();
            Set<ZxDomainAdminPrivilege> b = new HashSet<ZxDomainAdminPrivilege>();

            a.addAll(this.settingList);
            b.addAll(other.settingList);

            for(ZxDomainAdminPrivilege row: a)
            {
                if(!b.contains(row))
                {
                    return false;
                }
            }
            for(ZxDomainAdminPrivilege row: b)
            {
                if(!a.contains(row))
                {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Sums the rows' hash codes, so the result doesn't depend on their order.
     */
    public int hashCode()
    {
        int hc = 0;
        for(ZxDomainAdminPrivilege privilege : settingList)
        {
            hc += privilege.hashCode();
        }
        return hc;
    }
}
