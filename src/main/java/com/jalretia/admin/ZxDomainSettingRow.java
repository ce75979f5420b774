/*
 * Holds one domain's settings: its overall account limit, an account quota, and per-COS account
 * limits such as the map getDomainAccountLimitPerCos builds. All fields are public and stored as
 * given, with no checks.
 */
package com.jalretia.admin;

import java.util.Map;

import org.openzal.zal.Cos;
import org.openzal.zal.Domain;

public class ZxDomainSettingRow
{
    public Domain domain;
    public Long accountLimit;
    public Long domainAccountQuota;
    public Map<Cos, Long> accountLimitsPerCos;
    public ZxDomainSettingRow(Domain domain, Long accountLimit, Long domainAccountQuota, Map<Cos, Long> accountLimitsPerCos)
    {
        this.domain = domain;
        this.accountLimit = accountLimit;
        this.domainAccountQuota = domainAccountQuota;
        this.accountLimitsPerCos = accountLimitsPerCos;
    }
}
