/*
 * Visits one domain and deletes its COS max-accounts entries that refer to one COS id.
 * removeObsoleteAccountLimitsFromDomains passes it to Provisioning.visitAllDomains.
 */
package com.jalretia.admin;

import com.jalretia.lib.log.ZELog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.ZimbraException;

public class ZxRemoveObsoleteCosReferencesFromDomainVisitor implements SimpleVisitor<Domain> {

    private final String mCosIdToRemove;
    private final Provisioning mProvisioning;

    public ZxRemoveObsoleteCosReferencesFromDomainVisitor(Provisioning provisioning, String cosId)
    {
        mCosIdToRemove = cosId;
        mProvisioning = provisioning;
    }

    /**
     * A ZimbraException while reading or writing is logged and swallowed, so the walk goes on to
     * the next domain.
     */
    @Override
    public void visit(Domain domain) throws ZimbraException
    {
        try
        {
            Set<String> newAttributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraDomainCOSMaxAccounts);

            Set<String> attrsToRemove = new HashSet<String>();
            for(String attribute : newAttributes)
            {
                // This is a substring match, so any entry whose text contains the id is dropped,
                // wherever the id appears in the entry.
                if(attribute.contains(mCosIdToRemove))
                {
                    attrsToRemove.add(attribute);
                }
            }


            // Domains with no matching entry are not written.
            if(attrsToRemove.isEmpty())
            {
                return;
            }

            newAttributes.removeAll(attrsToRemove);
            Map<String, Object> attrs = new HashMap<String, Object>();
            // The remaining entries replace the attribute's whole value.
            attrs.put(ProvisioningImp.A_zimbraDomainCOSMaxAccounts, newAttributes);
            mProvisioning.modifyAttrs(domain, attrs);
        }
        catch (ZimbraException e)
        {
            ZELog.admin.err("Unable to remove reference to cos " + mCosIdToRemove + " from domain " + domain.getName() + ". Error: " + e.getMessage());
        }
    }
}
