/*
 * Migrates per-domain admin settings from domain attributes into the config objects handed out by
 * the ConfigProvider, then calls the rights cleaner and the writer once at the end. exec walks
 * every domain. readFromDomain copies COS account limits, mail quota and max accounts into the
 * DomainConfig. The domain's zimbraACE values are then read once and shared by the extraction
 * steps, which give delegated admins DelegatedConfig and AccountConfig entries. Those admins are
 * found through user grants and, on network installs from 8.6.0, also through
 * domainAdminConsoleRights grants. hasRight derives each admin's view-mail and edit-features flags
 * from the same ACE strings, and progress is published as migrated versus total domain counts.
 */
package com.jalretia.op.admin;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.admin.ZxZimbraACE;
import com.jalretia.admin.settings.HazelcastToLdapWriter;
import com.jalretia.admin.settings.RightsCleaner;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DomainCOSMaxAccounts;
import com.jalretia.lib.provisioning.DomainConfig;
import com.jalretia.op.BaseOperation;
import com.jalretia.op.FeedbackBuilder;
import com.jalretia.op.FeedbackProvider;
import com.jalretia.op.FeedbackProviderImpl;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationStopper;
import com.jalretia.op.backup.OperationStopperFactory;
import com.jalretia.op.notifications.NotificationBuilderFactory;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.ACE;
import org.openzal.zal.Account;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Grants;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Targetby;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

public class HazelcastAdminMigrationOperation extends BaseOperation
{
  private final OperationStopper         mOperationStopper;
  private final Provisioning             mProvisioning;
  private final ConfigProvider           mConfigProvider;
  private final FeedbackProviderImpl     mFeedbackProvider;
  /**
   * Shared progress container: exec writes numDomainToMig and numMigDomain into it, and the
   * feedback builder returns this same instance, so readers see the counts as they change.
   */
  private final Container                mFeedback;
  private final RightsCleaner            mRightsCleaner;
  private final HazelcastToLdapWriter    mHazelcastToLdapWriter;
  private final ConfigAccessor           mConfigAccessor;

  /**
   * Its placeholders refer to the numMigDomain and numDomainToMig keys that exec stores in the
   * feedback container.
   */
  public static final String           sProgressTemplate = " -- \n" +
                                                               " Migrated domain: ${0,numMigDomain}/${??,numDomainToMig}";

  @Inject
  public HazelcastAdminMigrationOperation(
    ContainerImpl feedback,
    OperationStopperFactory operationStopperFactory,
    Provisioning provisioning,
    ConfigProvider configProvider,
    RightsCleaner rightsCleaner,
    HazelcastToLdapWriter hazelcastToLdapWriter,
    ConfigAccessor configAccessor,
    @Assisted("origin") String origin,
    @Assisted("requester") String requesterAddress)
  {
    super ( new OperationInfo(
      new OperationId(),
      "AdminMigration",
      "Admin Migration Operation",
      ModuleName.ADMIN,
      true,
      true,
      Collections.<String>emptySet(),
      origin,
      requesterAddress,
      new OperationGroupSet(
        OperationGroup.ADMIN,
        OperationGroup.ACCOUNT,
        OperationGroup.DOMAIN),
      true,
      false)
    );
    mFeedback              = feedback;
    mOperationStopper      = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    mProvisioning          = provisioning;
    mConfigProvider        = configProvider;
    mRightsCleaner         = rightsCleaner;
    mHazelcastToLdapWriter = hazelcastToLdapWriter;
    mConfigAccessor        = configAccessor;
    // The anonymous builder hands back mFeedback itself rather than a copy, so feedback reflects
    // the latest counters.
    mFeedbackProvider = new FeedbackProviderImpl(
      new FeedbackBuilder() {
        @Override
        public Container buildFeedback() {
          return mFeedback;
        }
    });
  }

  /**
   * Records only origin and requesterAddress, matching the two assisted arguments of the factory.
   */
  public @NotNull Container exportParameters()
  {
    Container container = new ContainerImpl();

    OperationInfo info = getOperationInfo();
    container.putString("origin",                       info.getOrigin());
    container.putString("requesterAddress",             info.getRequesterAddress());

    return container;
  }

  public @NotNull FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  public @NotNull OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  public @NotNull NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    // Both notification factories use the same progress template, whatever the severity or the
    // sensitive-data flag.
    return new GenericNotificationBuilderFactory(this,
      sProgressTemplate);
  }

  public @NotNull NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(
    boolean includeSensitiveData)
  {
    return new GenericNotificationBuilderFactory(this,
      sProgressTemplate);
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    CurrentLogContext.begin()
        .setOperation(this)
        .freeze();

    try
    {
      List<Domain> allDomains = mProvisioning.getAllDomains();
      // The total is stored before any domain is processed, so progress can read, for example,
      // 0/12 from the start.
      mFeedback.putLong("numDomainToMig", allDomains.size());
      int counter = 0;
      for(Domain domain : allDomains)
      {
        readFromDomain(domain);
        // The domain's zimbraACE values are read once and passed to both extraction steps, and
        // through them to every hasRight check for this domain.
        final Set<String> attributeSet = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
        jalretiaAdminsExtraction(domain, attributeSet);
        // Group-based console grants are examined only on 8.6.0 or later and only when the install
        // reports itself as network.
        if (ZimbraVersion.current.isAtLeast(8, 6, 0) &&
            mConfigAccessor.isNetwork())
            networkAdminsExtraction(domain, attributeSet);
        // The counter is pre-incremented, so after the third domain numMigDomain is 3.
        mFeedback.putLong("numMigDomain", ++counter);
      }

      // Cleaning and writing happen once, after every domain has been read; a ZxError from any
      // domain skips both.
      mRightsCleaner.cleanAll();
      mHazelcastToLdapWriter.write();
    }
    catch (ZxError zxError)
    {
      // The ZxError is wrapped as an OperationBlockingError; the finally block still ends the log
      // context.
      throw new OperationBlockingError(zxError);
    }
    finally
    {
      CurrentLogContext.end();
    }
  }
  
  /**
   * Finds users granted domainAdminRights directly on this domain and stores their delegation
   * flags on the per-domain config and their quota on the account config.
   */
  private void jalretiaAdminsExtraction(Domain domain, Set<String> attributeSet) throws ZxError
  {
    Set<ZxZimbraACE> zxZimbraACESet = new HashSet<>();
    for(String attribute : attributeSet)
    {
      zxZimbraACESet.add(new ZxZimbraACE(attribute));
    }
    // Keeps ACEs whose right is domainAdminRights in any letter case, whose grantee type is usr,
    // and whose modifier is empty or '+', so a grant carrying '-' is ignored. Sets.filter returns
    // a view over the parsed set.
    Set<ZxZimbraACE> acesOfDomainAdminRights = Sets.filter(zxZimbraACESet, new Predicate<ZxZimbraACE>(){
      @Override
      public boolean apply(@Nullable ZxZimbraACE zxZimbraACE) {
        return zxZimbraACE.getRightName().equalsIgnoreCase(RightConstants.RT_domainAdminRights) &&
            zxZimbraACE.getGranteeType().equalsIgnoreCase("usr") &&
            (zxZimbraACE.getRightModifier().equals("") || zxZimbraACE.getRightModifier().equals("+"));
      }
    });

    for(ZxZimbraACE aceOfDomainAdminRight : acesOfDomainAdminRights)
    {
      Account granteeAccount = mProvisioning.getAccountById(aceOfDomainAdminRight.getGranteeId());
      // Only delegated admins that are not full admins are migrated; grantee ids with no account
      // are skipped.
      if(granteeAccount != null &&
          granteeAccount.isIsDelegatedAdminAccount() &&
          !granteeAccount.isIsAdminAccount()
          )
      {
        boolean canViewMail = hasRight(attributeSet, granteeAccount, RightConstants.RT_adminLoginAs);
        boolean canEditFeaturesTab = hasRight(attributeSet, granteeAccount, RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights);
        long domainAdminMaxMailQuota = granteeAccount.getDomainAdminMaxMailQuota();
        // DelegatedConfig is keyed by the account id directly followed by the domain id, so one
        // admin gets a separate entry for each domain.
        DelegatedConfig delegatedConfig = mConfigProvider.getDelegatedConfig(granteeAccount.getId()+domain.getId());
        delegatedConfig.setCanEditFeature(canEditFeaturesTab);
        delegatedConfig.setCanViewMail(canViewMail);

        // The max mail quota is read from the account, so it goes into the account-wide config
        // rather than the per-domain DelegatedConfig.
        AccountConfig accountConfig = mConfigProvider.getAccountConfig(granteeAccount);
        accountConfig.setDomainAdminMaxMailQuota(domainAdminMaxMailQuota);
        ZELog.admin.info("Admin Migration of delegated admin " + granteeAccount.getId() + "of domain "+domain.getId());
      }
    }
  }

  /**
   * Copies domain-level limits from the domain's attributes into its DomainConfig.
   */
  private void readFromDomain(Domain domain) throws InvalidValueForAttributeError {
    Collection<String> domainCOSMaxAccounts = domain.getDomainCOSMaxAccounts();
    Map<String, Object> map = new HashMap<>();
    for(String domainCOSMaxAccount : domainCOSMaxAccounts) {
      // Each entry is split at colons. The first part becomes the key and the second the value,
      // kept as a string, so 'cosA:50' maps cosA to '50' and any further parts are dropped.
      String[] split = domainCOSMaxAccount.split(":");
      String key = split[0];
      Object value = split[1];
      map.put(key, value);
    }
    Container container = new ContainerImpl(map);
    DomainConfig domainConfig = mConfigProvider.getDomainConfig(domain);
    domainConfig.setDomainCOSMaxAccounts(new DomainCOSMaxAccounts(container));
    // The mail domain quota is copied only when running on major version 8 or later.
    if(ZimbraVersion.current.isAtLeast(8))
    {
      domainConfig.setMailDomainQuota(domain.getMailDomainQuota());
    }
    domainConfig.setDomainMaxAccounts((long) domain.getDomainMaxAccounts());
  }

  /**
   * Handles domainAdminConsoleRights grants on the domain, with or without a leading '+'. Group
   * grants are expanded to their members, while user grants are collected and handled after the
   * loop.
   */
  private void networkAdminsExtraction(Domain domain, Set<String> attributeSet) throws ZxError
  {
    Grants grants = mProvisioning.getGrants(TargetType.domain, Targetby.id, domain.getId(), true);
    Set<ACE> acEs = grants.getACEs();
    Set<ACE> acEsWithUserGranteeType = new HashSet<>();
    for(ACE acE : acEs)
    {
      if((acE.right().equals("domainAdminConsoleRights") || acE.right().equals("+domainAdminConsoleRights")))
      {
        if(acE.granteeType().equals(GranteeType.GT_GROUP.getCode()))
        {
          // Group ids that no longer resolve to a distribution list are skipped.
          DistributionList distributionList = mProvisioning.getDistributionListById(acE.granteeId());
          if(distributionList == null)
          {
            continue;
          }
          Set<String> allMembersSet = distributionList.getAllMembersSet();
          for(String member : allMembersSet)
          {
            // Members are looked up by name; members without an account, non-delegated accounts
            // and full admins are left as they are.
            Account account = mProvisioning.getAccountByName(member);
            if(account != null &&
                account.isIsDelegatedAdminAccount() &&
                !account.isIsAdminAccount()
                    )
            {
              boolean canViewMail = hasRight(attributeSet, account, RightConstants.RT_adminLoginAs);
              boolean canEditFeaturesTab = hasRight(attributeSet, account, RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights);
              long domainAdminMaxMailQuota = account.getDomainAdminMaxMailQuota();
              DelegatedConfig delegatedConfig = mConfigProvider.getDelegatedConfig(account.getId()+domain.getId());
              delegatedConfig.setCanEditFeature(canEditFeaturesTab);
              delegatedConfig.setCanViewMail(canViewMail);

              AccountConfig accountConfig = mConfigProvider.getAccountConfig(account);
              accountConfig.setDomainAdminMaxMailQuota(domainAdminMaxMailQuota);
              ZELog.admin.info("Admin Migration of delegated admin " + account.getId() + "of domain "+domain.getId());
              // After its config is written, the member is taken out of the distribution list that
              // carried the grant.
              distributionList.removeMembers(Collections.singletonList(account.getName()));
            }
          }
        }else if(acE.granteeType().equals(GranteeType.GT_USER.getCode()))
        {
          acEsWithUserGranteeType.add(acE);
        }
      }
    }
    // User grantees are handled after all group grants. This path sets only the two delegation
    // flags, not the quota, and checks only that the account is a delegated admin.
    for(ACE acee : acEsWithUserGranteeType)
    {
      Account account = mProvisioning.getAccountById(acee.granteeId());
      if(account != null && account.isIsDelegatedAdminAccount())
      {
        boolean canViewMail = hasRight(attributeSet, account, RightConstants.RT_adminLoginAs);
        boolean canEditFeaturesTab = hasRight(attributeSet, account, RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights);
        DelegatedConfig delegatedConfig = mConfigProvider.getDelegatedConfig(account.getId()+domain.getId());
        delegatedConfig.setCanEditFeature(canEditFeaturesTab);
        delegatedConfig.setCanViewMail(canViewMail);
        ZELog.admin.info("Admin Migration of delegated admin " + account.getId() + "of domain "+domain.getId());
      }
    }
  }

  private boolean hasRight(Set<String> attributeSet, Account grantee, String right) throws ZxError
  {
    // With no ACE values the grantee is treated as having no rights.
    if(attributeSet == null)
    {
      return false;
    }
    ZxZimbraACE positiveRight = new ZxZimbraACE(grantee.getId(), "usr", right, "+");
    ZxZimbraACE positiveRight2 = new ZxZimbraACE(grantee.getId(), "usr", right);
    ZxZimbraACE negativeRight = new ZxZimbraACE(grantee.getId(), "usr", right, "-");
    // True only when the ACE string with '+' or with no modifier is present and the '-' form is
    // absent; if the '+' and '-' forms are both present, the result is false.
    return (attributeSet.contains(positiveRight.buildACEString()) || attributeSet.contains(positiveRight2.buildACEString()))
        && !attributeSet.contains(negativeRight.buildACEString());
  }

}
