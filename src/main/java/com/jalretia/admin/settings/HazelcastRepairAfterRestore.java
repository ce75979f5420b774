/*
 * Rebuilds configuration entries from values stored on domains and accounts, for use after a
 * restore. For each domain, restore copies the COS account caps, mail quota and max accounts into
 * the DomainConfig. It then parses the domain's ACE values to find users granted domain admin
 * rights, and for those in the given id list rebuilds their per-domain delegated flags and their
 * account's max mail quota. A ZxError on one domain is logged and the loop moves on to the next
 * domain.
 */
package com.jalretia.admin.settings;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.jalretia.admin.ZxZimbraACE;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.DomainConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.lib.ZimbraVersion;

public class HazelcastRepairAfterRestore
{
  private Provisioning mProvisioning;
  private ConfigProvider mConfigProvider;

  @Inject
  public HazelcastRepairAfterRestore(
      Provisioning provisioning,
      ConfigProvider configProvider
  )
  {
    mProvisioning = provisioning;
    mConfigProvider = configProvider;
  }


  /**
   * accountIdsList limits which grantees get delegated settings rebuilt, while domain limits are
   * rewritten for every domain.
   */
  public void restore(List<String> accountIdsList)
  {
    List<Domain> allDomains = mProvisioning.getAllDomains();
    for (Domain domain : allDomains)
    {
      try
      {
        readFromDomain(domain);

        Set<String> attributeSet = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);

        jalretiaAdminsExtraction(domain, attributeSet, accountIdsList);

      }
      catch (ZxError zxError)
      {
        ZELog.backup.err("Error repairing domain: " + domain.getName());
      }

    }


  }


  /**
   * Each COS entry is split at the colon, so abc:50 gives key abc and value 50, kept as a String
   * in the container. If the same id appears twice, the later entry wins.
   */
  private void readFromDomain(Domain domain) throws InvalidValueForAttributeError
  {
    Collection<String> domainCOSMaxAccounts = domain.getDomainCOSMaxAccounts();

    Map<String, Object> map = new HashMap<>();
    for (String domainCOSMaxAccount : domainCOSMaxAccounts)
    {
      String[] split = domainCOSMaxAccount.split(":");
      String key = split[0];
      Object value = split[1];
      map.put(key, value);
    }

    Container container = new ContainerImpl(map);

    DomainConfig domainConfig = mConfigProvider.getDomainConfig(domain);
    domainConfig.setDomainCOSMaxAccounts(new DomainCOSMaxAccounts(container));

    if (ZimbraVersion.current.isAtLeast(8))
    {
      domainConfig.setMailDomainQuota(domain.getMailDomainQuota());
    }

    domainConfig.setDomainMaxAccounts((long) domain.getDomainMaxAccounts());
  }


  /**
   * Only ACEs for the domain admin right granted to a usr grantee with no modifier or a plus
   * modifier count. Minus grants are left out.
   */
  private void jalretiaAdminsExtraction(Domain domain, Set<String> attributeSet, List<String> zebAccountIdList) throws ZxError
  {
    Set<ZxZimbraACE> zxZimbraACESet = new HashSet<>();
    for (String attribute : attributeSet)
    {
      zxZimbraACESet.add(new ZxZimbraACE(attribute));
    }


    Set<ZxZimbraACE> acesOfDomainAdminRights =
        Sets.filter(zxZimbraACESet, new Predicate<ZxZimbraACE>()
        {

          @Override
          public boolean apply(@Nullable
                               ZxZimbraACE zxZimbraACE)
          {
            return zxZimbraACE.getRightName().equalsIgnoreCase(RightConstants.RT_domainAdminRights) &&
                   zxZimbraACE.getGranteeType().equalsIgnoreCase("usr") &&
                   (zxZimbraACE.getRightModifier().equals("") || zxZimbraACE.getRightModifier().equals("+"));
          }
        });


    for (ZxZimbraACE aceOfDomainAdminRight : acesOfDomainAdminRights)
    {
      Account granteeAccount = mProvisioning.getAccountById(aceOfDomainAdminRight.getGranteeId());
      // Grantees that are no longer found, or are not in the restored list, are skipped.
      if (granteeAccount != null && zebAccountIdList.contains(granteeAccount.getId()))
      {
        // Only delegated admins that are not also full admins get their settings rebuilt.
        if (granteeAccount.isIsDelegatedAdminAccount() && !granteeAccount.isIsAdminAccount())
        {
          boolean canViewMail = hasRight(attributeSet, granteeAccount, RightConstants.RT_adminLoginAs);
          boolean canEditFeaturesTab = hasRight(attributeSet, granteeAccount, RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights);
          long domainAdminMaxMailQuota = granteeAccount.getDomainAdminMaxMailQuota();
          // The delegated config key is the account id followed directly by the domain id, the
          // same key HazelcastToLdapWriter reads.
          DelegatedConfig delegatedConfig = mConfigProvider.getDelegatedConfig(granteeAccount.getId() + domain.getId());
          delegatedConfig.setCanEditFeature(canEditFeaturesTab);
          delegatedConfig.setCanViewMail(canViewMail);
          AccountConfig accountConfig = mConfigProvider.getAccountConfig(granteeAccount);
          accountConfig.setDomainAdminMaxMailQuota(domainAdminMaxMailQuota);
          ZELog.backup.info(
              "repair of delegated admin " +
              granteeAccount.getId() +
              " of domain " +
              domain.getId()
          );
        }
      }
    }
  }

  /**
   * A right counts as held when the plus form or the form built without a modifier is present and
   * the minus form is absent. For example, plus and minus both present gives false.
   */
  private boolean hasRight(Set<String> attributeSet, Account grantee, String right) throws ZxError
  {
    if (attributeSet == null)
    {
      return false;
    }
    ZxZimbraACE positiveRight = new ZxZimbraACE(grantee.getId(), "usr", right, "+");
    ZxZimbraACE positiveRight2 = new ZxZimbraACE(grantee.getId(), "usr", right);
    ZxZimbraACE negativeRight = new ZxZimbraACE(grantee.getId(), "usr", right, "-");
    return (attributeSet.contains(
        positiveRight.buildACEString())
            ||
            attributeSet.contains(positiveRight2.buildACEString()))
           &&
           !attributeSet.contains(negativeRight.buildACEString()
        );
  }
}
