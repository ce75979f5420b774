/*
 * Copies the configuration back onto domains and accounts. For every domain, it turns the config's
 * COS caps into a Cos-to-limit map and passes it, with max accounts and quota, to
 * DomainSettingsEditor.upsertDomain. It then passes each delegated admin's per-domain flags and
 * account quota to DelegationSettingsEditor.upsertDelegated. Failures are logged per domain or per
 * account and the loop continues, so one bad entry does not stop the rest.
 */
package com.jalretia.admin.settings;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.DomainConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

public class HazelcastToLdapWriter
{
  private final Provisioning mProvisioning;
  private final DelegationSettingsEditor mDelegationSettingsEditor;
  private final ConfigProvider mConfigProvider;
  private final DomainSettingsEditor mDomainSettingsEditor;
  private final DelegatedConfigAccessor mDelegatedConfigAccessor;

  @Inject
  public HazelcastToLdapWriter(Provisioning provisioning,
                               DelegationSettingsEditor delegationSettingsEditor,
                               ConfigProvider configProvider,
                               DomainSettingsEditor domainSettingsEditor,
                               DelegatedConfigAccessor delegatedConfigAccessor)
  {
    mProvisioning = provisioning;
    mDelegationSettingsEditor = delegationSettingsEditor;
    mConfigProvider = configProvider;
    mDomainSettingsEditor = domainSettingsEditor;
    mDelegatedConfigAccessor = delegatedConfigAccessor;
  }


  public void write()
  {
    List<Domain> allDomains = mProvisioning.getAllDomains();
    for(Domain domain : allDomains)
    {
      DomainConfig domainConfig = mConfigProvider.getDomainConfig(domain);
      Map<Cos, Long> cosLongMap = new HashMap<>();
      DomainCOSMaxAccounts domainCOSMaxAccounts = domainConfig.getDomainCOSMaxAccounts();
      Set<String> cosKeySet = domainCOSMaxAccounts.getAllCos();
      for(String cosKeyString : cosKeySet)
      {
        // Limits are looked up by string id, while the map is keyed by the Cos object, which
        // upsertDomain turns back into an id.
        cosLongMap.put(mProvisioning.getCosById(cosKeyString), domainCOSMaxAccounts.getMaxAccountPerCos(cosKeyString));
      }
      try
      {
        // upsertDomain also rewrites these same values into the config. When each looked-up COS
        // carries the id it was fetched by, the old and new COS sets match and no COS rights are
        // granted or revoked.
        mDomainSettingsEditor.upsertDomain(
            domain,
            domainConfig.getDomainMaxAccounts(),
            domainConfig.getMailDomainQuota(),
            cosLongMap
        );
      }
      catch(ZxError zxError)
      {
        ZELog.admin.debug(zxError.toString());
        ZELog.admin.info("Unable to write hazelcast admin configuration to ldap for domain: " + domain.getName());
      }

      // Runs even if the domain write above failed, so delegated settings are still written.
      List<String> delegAdminListOfDomain = mDelegatedConfigAccessor.getDelegAdminListOfDomain(domain.getId());
      for(String delegatedAdmin : delegAdminListOfDomain)
      {
        Account account = mProvisioning.getAccountById(delegatedAdmin);
        if(account == null)
        {
          ZELog.admin.info("Unable to write hazelcast admin configuration to ldap for missing account id: " + delegatedAdmin);
          continue;
        }
        // Same key as used when repairing: the account id followed directly by the domain id.
        DelegatedConfig delegatedConfig = mConfigProvider.getDelegatedConfig(delegatedAdmin + domain.getId());
        AccountConfig accountConfig = mConfigProvider.getAccountConfig(account);
        try
        {
          mDelegationSettingsEditor.upsertDelegated(account, domain, delegatedConfig.canViewMail(), delegatedConfig.canEditFeatures(), accountConfig.getDomainAdminMaxMailQuota());
        }
        catch(ZxError zxError)
        {
          ZELog.admin.debug(zxError.toString());
          ZELog.admin.info("Unable to write hazelcast admin configuration to ldap for account: " + account.getName());
        }
      }
    }
  }
}
