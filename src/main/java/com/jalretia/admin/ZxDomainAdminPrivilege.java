/*
 * Records one admin's delegated rights on one domain: mail viewing, feature tab editing and a
 * quota. The shorter constructors default viewMail and canEditFeatureTab to false and adminQuota
 * to -1.
 */
package com.jalretia.admin;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;

public class ZxDomainAdminPrivilege implements Comparable<ZxDomainAdminPrivilege>
{
    public final Account admin;
    public final Domain domain;
    public boolean viewMail;
    public boolean canEditFeatureTab;
    public Long adminQuota;

    public ZxDomainAdminPrivilege(Account admin, Domain domain)
    {
        this(admin, domain, false);
    }
    public ZxDomainAdminPrivilege(Account admin, Domain domain, boolean viewMail)
    {
        this(admin, domain, viewMail, -1L);
    }
    public ZxDomainAdminPrivilege(Account admin, Domain domain, boolean viewMail, Long adminQuota)
    {
        this(admin, domain, viewMail, adminQuota, false);
    }

    public ZxDomainAdminPrivilege(Account admin, Domain domain, boolean viewMail, Long adminQuota, boolean canEditFeatureTab)
    {
        this.admin = admin;
        this.domain = domain;
        this.viewMail = viewMail;
        this.adminQuota = adminQuota;
        this.canEditFeatureTab = canEditFeatureTab;
    }

    /**
     * Orders by admin id, then by domain id. viewMail, the quota and canEditFeatureTab take no
     * part, so two rows can compare as 0 and still not be equal.
     */
    @Override
    public int compareTo(ZxDomainAdminPrivilege row)
    {
        int adminCompare = this.admin.getId().compareTo(row.admin.getId());
        if(adminCompare != 0)
        {
            return adminCompare;
        }
        else
        {
            int domainCompare = this.domain.getId().compareTo(row.domain.getId());
            return domainCompare;
        }
    }
    public boolean equals(Object o)
    {
        if(!(o instanceof ZxDomainAdminPrivilege))
        {
            return false;
        }
        ZxDomainAdminPrivilege other = (ZxDomainAdminPrivilege)o;
        // A quota set on only one side makes the rows differ, while two null quotas count as a
        // match.
        if(this.adminQuota != null || other.adminQuota != null)
        {
            if(this.adminQuota == null || other.adminQuota == null)
            {
                return false;
            }
            else if(!this.adminQuota.equals(other.adminQuota))
            {
                return false;
            }
        }
        // canEditFeatureTab is not compared.
        return this.admin.getId().equals(other.admin.getId()) &&
               this.domain.getId().equals(other.domain.getId()) &&
               (this.viewMail == other.viewMail);
        }
    @Override
    public String toString()
    {
        return   "{admin:"     + this.admin.getName() +
          ", domain:"  + this.domain.getName() +
          ", viewMail:"   + viewMail +
          ", quota:" + adminQuota + "}";
    }

    /**
     * The quota's sign follows viewMail: a quota of 100 adds 100 when viewMail is true and -100
     * when it is false, and a null quota adds 0. The long product is cast to int.
     */
    public int hashCode()
    {
            return this.admin.getId().hashCode() + this.domain.getId().hashCode() +
                   ((int)((adminQuota!=null?adminQuota:0)*(viewMail?1:-1)));
    }
}
