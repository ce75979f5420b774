/*
 * Stores a domain's account limits both in the DomainConfig returned by ConfigProvider and in the
 * domain's own attributes. It also keeps the domainAdminCosRights grants on COS entries in step
 * with the set of COS the domain limits. upsertDomain and resetDomain use the same order: read the
 * previous COS set from the config, overwrite or delete the config values, grant or revoke COS
 * rights for the domain's delegated admins from the old/new difference, then write the attributes.
 * The quota value is handled only when ZimbraVersion reports 8 or later.
 */
package com.jalretia.admin.settings;

import com.google.inject.Inject;
import com.jalretia.admin.ZxZimbraACE;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.DomainConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Entry;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.lib.ZimbraVersion;

public class DomainSettingsEditor
{
  private final Provisioning mProvisioning;
  private final ConfigProvider mConfigProvider;
  private final DelegatedConfigAccessor mDelegatedConfigAccessor;

  @Inject
  public DomainSettingsEditor(Provisioning provisioning,
                              ConfigProvider configProvider,
                              DelegatedConfigAccessor delegatedConfigAccessor)
  {
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
    mDelegatedConfigAccessor = delegatedConfigAccessor;
  }

  /**
   * Writes new limits for a domain. A negative maxAccounts or maxQuotaPerMailbox clears that
   * attribute, and cosLimits gives each COS its account cap, stored in the config keyed by COS id.
   */
  public void upsertDomain(
      Domain domain,
      long maxAccounts,
      long maxQuotaPerMailbox,
      Map<Cos, Long> cosLimits
  ) throws ZxError
  {
    DomainConfig domainConfig = mConfigProvider.getDomainConfig(domain);

    Container newContainer = new ContainerImpl();
    for(Map.Entry<Cos, Long> entry : cosLimits.entrySet())
      newContainer.putLong(entry.getKey().getId(), entry.getValue());
    // Must be read before setValuesOnHazelcast replaces the COS map, because the rights diff
    // compares this previous set with the new one. Read afterwards, both sets would match and no
    // rights would change.
    Set<String> oldCosSet = domainConfig.getDomainCOSMaxAccounts().getAllCos();

    setValuesOnHazelcast(maxAccounts, maxQuotaPerMailbox, domainConfig, newContainer);
    selectiveAdditionAndRemovalOfDomainAdminCosRights(domain, newContainer.keySet(), oldCosSet);

    Set<String> domainCOSMaxAccounts = new HashSet<>();
    for(Map.Entry<Cos, Long> entry : cosLimits.entrySet())
    {
      // Each attribute value takes the form id:limit, so a COS with id abc and limit 50 becomes
      // abc:50. Map keys are unique, so no COS appears twice.
      domainCOSMaxAccounts.add(entry.getKey().getId() + ":" + entry.getValue());
    }

    // if the values are lesser than 0  they must be null
    Map<String, Object> attributes = new HashMap<>(3);
    // For example, -1 gives null while 0 gives the string 0, so zero is kept as a real limit.
    attributes.put(ProvisioningImp.A_zimbraDomainMaxAccounts, (maxAccounts >= 0) ? String.valueOf(maxAccounts) : null);
    if (ZimbraVersion.current.isAtLeast(8))
    {
      attributes.put(ProvisioningImp.A_zimbraMailDomainQuota, (maxQuotaPerMailbox >= 0) ? String.valueOf(maxQuotaPerMailbox) : null);
    }
    domain.modify(attributes);

    // The map is reused for the second modify, and clearing it keeps the attributes above from
    // being sent again with the COS list.
    attributes.clear();
    attributes.put(ProvisioningImp.A_zimbraDomainCOSMaxAccounts, domainCOSMaxAccounts.toArray(new String[domainCOSMaxAccounts.size()]));
    domain.modify(attributes);
  }

  /**
   * Undoes upsertDomain. It deletes the config values and passes an empty new COS set, so every
   * previously listed COS becomes a candidate for revocation. It then blanks the attributes.
   */
  public void resetDomain(@NotNull Domain domain) throws ZxError
  {
    DomainConfig domainConfig = mConfigProvider.getDomainConfig(domain);

    Set<String> oldCosSet = domainConfig.getDomainCOSMaxAccounts().getAllCos();
    resetValuesOnHazelcast(domainConfig);
    selectiveAdditionAndRemovalOfDomainAdminCosRights(domain, new HashSet<String>(), oldCosSet);

    Map<String, Object> attributes = new HashMap<>(3);
    attributes.put(ProvisioningImp.A_zimbraDomainMaxAccounts, null);
    if (ZimbraVersion.current.isAtLeast(8))
    {
      attributes.put(ProvisioningImp.A_zimbraMailDomainQuota, null);
    }
    domain.modify(attributes);

    attributes.clear();
    attributes.put(ProvisioningImp.A_zimbraDomainCOSMaxAccounts, new String[0]);
    domain.modify(attributes);
  }

  /**
   * Works on the symmetric difference of the two sets: old {A,B} and new {B,C} give onlyNew {C}
   * and onlyOld {A}. For each delegated admin, any COS also listed by another domain that admin
   * administers is dropped from both sets, so that right is neither revoked nor granted again. The
   * rest is granted or revoked on the COS entry.
   */
  private void selectiveAdditionAndRemovalOfDomainAdminCosRights(Domain domain, Set<String> newCosSet, Set<String> oldCosSet) throws ZxError
  {
    List<String> delegAdminIdsListOfDomain = mDelegatedConfigAccessor.getDelegAdminListOfDomain(domain.getId());

    Set<String> onlyNewCosesId = new HashSet<>(newCosSet);
    onlyNewCosesId.removeAll(oldCosSet);
    Set<String> onlyOldCosesId = new HashSet<>(oldCosSet);
    onlyOldCosesId.removeAll(newCosSet);
    for (String delegAdminId : delegAdminIdsListOfDomain)
    {
      // The difference sets never change inside this loop, so this ends it at once only when the
      // old and new sets hold the same COS.
      if (onlyNewCosesId.isEmpty() && onlyOldCosesId.isEmpty())
      {
        // nothing left to do for this domain
        break;
      }
      // per-admin copies, pruned of the COS already covered by the admin's other domains
      Set<String>onlyNewCosesIdCopy = new HashSet<>(onlyNewCosesId);
      Set<String>onlyOldCosesIdCopy = new HashSet<>(onlyOldCosesId);

      List<String> administratedDomainsOfAdmin = mDelegatedConfigAccessor.getAdministratedDomainsOfAdmin(delegAdminId);
      for(String administratedDomainId : administratedDomainsOfAdmin)
      {
        if (onlyNewCosesIdCopy.isEmpty() && onlyOldCosesIdCopy.isEmpty())
        {
          // nothing left to do for this admin
          break;
        }
        // skip current domain, it will be managed further down
        if (administratedDomainId.equals(domain.getId()))
        {
          continue;
        }
        DomainConfig selectedDomainConfig = mConfigProvider.getDomainConfig(mProvisioning.assertDomainById(administratedDomainId));
        Set<String> cosToRemove = selectedDomainConfig.getDomainCOSMaxAccounts().getAllCos();
        onlyNewCosesIdCopy.removeAll(cosToRemove);
        onlyOldCosesIdCopy.removeAll(cosToRemove);
      }

      Account accountById = mProvisioning.getAccountById(delegAdminId);
      for(String cosString: onlyNewCosesIdCopy)
      {
        // With hasRight true, this adds the unmodified grant and removes any minus grant for the
        // same admin and right.
        addPermissionToEntry(mProvisioning.getCosById(cosString), accountById, RightConstants.RT_domainAdminCosRights, true);
      }
      for(String cosString: onlyOldCosesIdCopy)
      {
        removePermissionFromEntry(mProvisioning.getCosById(cosString), accountById, RightConstants.RT_domainAdminCosRights);
      }
    }
  }

  /**
   * Updates the config copy. The quota uses the same version gate as the attribute write, and the
   * COS caps are wrapped from the id-keyed container.
   */
  private void setValuesOnHazelcast(long maxAccounts, long maxQuotaPerMailbox, DomainConfig domainConfig, Container newContainer) throws InvalidValueForAttributeError
  {
    domainConfig.setDomainMaxAccounts(maxAccounts);
    if (ZimbraVersion.current.isAtLeast(8))
      domainConfig.setMailDomainQuota(maxQuotaPerMailbox);
    domainConfig.setDomainCOSMaxAccounts(new DomainCOSMaxAccounts(newContainer));
  }

  private void resetValuesOnHazelcast(DomainConfig domainConfig)
  {
    domainConfig.deleteAttribute(Attribute.domainMaxAccounts);
    if (ZimbraVersion.current.isAtLeast(8))
      domainConfig.deleteAttribute(Attribute.mailDomainQuota);
    domainConfig.deleteAttribute(Attribute.domainCOSMaxAccounts);
  }

  /**
   * ACE strings differ by modifier, so all three forms (none, minus, plus) are removed to clear
   * the right whichever form was stored.
   */
  private void removePermissionFromEntry(Entry entry, Account account, String right) throws ZxError
  {
    String[] possibleAces = {
        new ZxZimbraACE(account.getId(), "usr", right, "").buildACEString(),
        new ZxZimbraACE(account.getId(), "usr", right, "-").buildACEString(),
        new ZxZimbraACE(account.getId(), "usr", right, "+").buildACEString()
    };

    for (String ace : possibleAces)
    {
      entry.removeMultiAttrValue(ProvisioningImp.A_zimbraACE, ace);
    }
  }

  /**
   * With hasRight true, the ACE without a modifier is added and the minus form removed; with
   * false, the reverse happens. The plus form is left untouched.
   */
  private void addPermissionToEntry(Entry entry, Account account, String right, boolean hasRight) throws ZxError
  {
    String zimbraAce = new ZxZimbraACE(account.getId(), "usr", right, hasRight ? "" : "-").buildACEString();
    String negativeZimbraAce = new ZxZimbraACE(account.getId(), "usr", right, !hasRight ? "" : "-").buildACEString();
    entry.addMultiAttrValue(ProvisioningImp.A_zimbraACE, zimbraAce);
    entry.removeMultiAttrValue(ProvisioningImp.A_zimbraACE, negativeZimbraAce);
  }
}
