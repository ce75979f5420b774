/*
 * Keeps COS access grants for delegated domain admins in step with the per-COS account limits set
 * on domains. A domain's COS max-accounts entries are read into a COS-to-limit map.
 * addCosRightsOnDomain grants the domainAdminCosRights right on each limited COS to that domain's
 * delegated admins. removeUnneededCosRightsFromDomain drops such a grant when no domain its
 * grantee administers still limits that COS. Every change replaces a COS's whole zimbraACE value
 * through Provisioning.modifyAttrs.
 */
package com.jalretia.admin;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.ZELog;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class ZxAdminCosUtils
{

    /**
     * Each entry is expected as "cosId:limit", so "c1:50" maps the COS with id c1 to 50. Entries
     * are skipped without logging when they have other than exactly one colon, name an unknown
     * COS, raise a ZimbraException on lookup, or have a non-numeric limit such as "c1:abc". The
     * map can therefore be empty.
     */
    public static Map<Cos, Long> getDomainAccountLimitPerCos(Provisioning provisioning, Domain domain)
    {
        Collection<String> cosLimitArray = domain.getDomainCOSMaxAccounts();
        Map<Cos, Long> cosLimitMap = new HashMap<Cos, Long>();
        for(String cosLimit : cosLimitArray)
        {
            String[] parts = cosLimit.split(":");
            if(parts.length != 2)
            {
                continue;
            }
            try
            {
                Cos cos = provisioning.getCosById(parts[0]);
                if(cos != null)    // could be null
                {
                    cosLimitMap.put(cos, Long.parseLong(parts[1]));
                }
            }
            catch(ZimbraException e)
            {

            }
            catch(NumberFormatException e)
            {
            }
        }

        return cosLimitMap;
    }

    /**
     * Adds one "adminId usr domainAdminCosRights" ACE per limited COS for each delegated admin of
     * this domain, and a null domain is logged and ignored. Each write sends the COS's full ACE
     * set, even when the ACE was already there.
     */
    public static void addCosRightsOnDomain(Provisioning provisioning, Domain domain) throws ZxError, ZimbraException
    {
        if(domain == null)
        {
            ZELog.admin.err("Null domain");
            return;
        }
        ZxDelegationSettings domainAdmins = ZxAdminUtils.getDelegatedAdminInfo(provisioning, domain, null);

        Map<Cos, Long> accountLimitsPerCos = getDomainAccountLimitPerCos(provisioning, domain);

        for(Cos cos : accountLimitsPerCos.keySet())
        {
            for(ZxDomainAdminPrivilege row : domainAdmins.settingList)
            {
                // Rows for other domains are skipped, matching domain ids case-insensitively.
                if(!domain.getId().equalsIgnoreCase(row.domain.getId()))
                {
                    continue;
                }
                Map<String, Object> attrs = new HashMap<String, Object>();
                Set<String> newAttributes = cos.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
                newAttributes.add(new ZxZimbraACE(row.admin.getId(), "usr", RightConstants.RT_domainAdminCosRights).buildACEString());
                Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);
                attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
                provisioning.modifyAttrs(cos, attrs);
            }
        }
    }

    /**
     * The domain argument is only checked for null. The scan covers every COS and the delegation
     * settings of all domains, and a grant is removed when its grantee can't be found or
     * needsPrivilegesOnCos returns false.
     */
    public static void removeUnneededCosRightsFromDomain(Provisioning provisioning, Domain domain) throws ZxError, ZimbraException
    {
        if(domain == null)
        {
            ZELog.admin.err("Null domain");
            return;
        }
        ZxDelegationSettings domainAdmins = ZxAdminUtils.getDelegatedAdminInfo(provisioning);

        List<Cos> cosList = provisioning.getAllCos();
        for(Cos cos : cosList)
        {
            // Walks a copy, so the attribute rewrites below can't change the set being iterated.
            Set<String> zimbraACEs = new HashSet<String>(cos.getMultiAttrSet(ProvisioningImp.A_zimbraACE));
            for(String aceString : zimbraACEs)
            {
                ZxZimbraACE ace = new ZxZimbraACE(aceString);
                if(!ace.getRightName().equalsIgnoreCase(RightConstants.RT_domainAdminCosRights))
                {
                    continue;
                }
                //Check if it should be removed
                Account account = ZEUtils.getAccountByNameOrId(provisioning, ace.getGranteeId());
                boolean remove = account == null || !needsPrivilegesOnCos(provisioning, domainAdmins, cos, account);
                if(!remove)
                {
                    continue;
                }

                // Starts from the COS's current ACE set and writes it back without this ACE, one
                // write per removed grant.
                Set<String> newAttributes = cos.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
                newAttributes.remove(ace.buildACEString());
                Object[] newAttrArray = newAttributes.toArray(new Object[newAttributes.size()]);

                Map<String, Object> attrs = new HashMap<String, Object>();
                attrs.put(ProvisioningImp.A_zimbraACE, newAttrArray);
                provisioning.modifyAttrs(cos, attrs);
            }
        }
    }
    /**
     * Any exception from the domain walk is logged at info level and not rethrown.
     */
    public static void removeObsoleteAccountLimitsFromDomains(Provisioning provisioning, String cosId)
    {
        ZxRemoveObsoleteCosReferencesFromDomainVisitor domainVisitor = new ZxRemoveObsoleteCosReferencesFromDomainVisitor(provisioning, cosId);
        try
        {
            provisioning.visitAllDomains(domainVisitor);
        }

        catch(Exception ex)
        {
            ZELog.core.info("Exception: " + Utils.exceptionToString(ex));
        }
        
    }

    /**
     * True when any delegation row for this account (ids matched case-insensitively) is for a
     * domain whose COS limit map holds a COS with checkCos's id. Limits are re-read for every
     * matching row.
     */
    private static boolean needsPrivilegesOnCos(Provisioning provisioning, ZxDelegationSettings delegationSettings, Cos checkCos, Account account) throws ZimbraException
    {

        for(ZxDomainAdminPrivilege row : delegationSettings.settingList)
        {
            if(!account.getId().equalsIgnoreCase(row.admin.getId()))
            {
                continue;
            }
            Map<Cos, Long> accountLimitsPerCos = getDomainAccountLimitPerCos(provisioning, row.domain);
            for(Cos cos : accountLimitsPerCos.keySet())
            {
                if(cos.getId().equalsIgnoreCase(checkCos.getId()))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
