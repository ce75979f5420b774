/*
 * Rewrites the delegated domain-admin settings and domain limits of every domain that provisioning
 * returns, using values read from the config store. For each domain, exec parses the domain's ACE
 * attribute into ZxZimbraACE objects and keeps the user grants of the domain admin right. It then
 * snapshots the delegations that DelegatedConfigAccessor lists for the domain, un-delegates every
 * such grantee, upserts the domain's account and quota limits, and upserts the snapshotted
 * delegations again. Progress goes as numDomainToRep and numRepDomain into one Container that the
 * feedback provider hands out and the progress template reads. A ZxError stops the loop and
 * surfaces as OperationBlockingError.
 */
package com.jalretia.op.admin;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.admin.ZxDomainAdminPrivilege;
import com.jalretia.admin.ZxZimbraACE;
import com.jalretia.admin.settings.DelegationSettingsEditor;
import com.jalretia.admin.settings.DomainSettingsEditor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Utils;

public class RepairFromHazelcastToLdapAdminOperation extends BaseOperation
{

  private final ConfigProvider                mConfigProvider;
  private final DelegatedConfigAccessor       mDelegatedConfigAccessor;
  private final DelegationSettingsEditor      mDelegationSettingsEditor;
  private final DomainSettingsEditor          mDomainSettingsEditor;
  private final OperationStopper              mOperationStopper;
  private final Provisioning                  mProvisioning;
  private final FeedbackProviderImpl          mFeedbackProvider;
  /**
   * Single container shared by exec and the feedback provider; exec writes the progress counters
   * here, so anything reading feedback sees them as they change.
   */
  private final Container                     mFeedback;

  /**
   * The placeholders name the feedback keys numRepDomain and numDomainToRep that exec writes, so
   * the keys here and in exec must stay in sync.
   */
  public static final String sProgressTemplate = " -- \n Repaired domain: ${0,numRepDomain}/${??,numDomainToRep}";


  @Inject
  public RepairFromHazelcastToLdapAdminOperation(
      ContainerImpl feedback,
      OperationStopperFactory operationStopperFactory,
      Provisioning provisioning,
      ConfigProvider configProvider,
      DelegatedConfigAccessor delegatedConfigAccessor,
      DelegationSettingsEditor delegationSettingsEditor,
      DomainSettingsEditor domainSettingsEditor,
      @Assisted("origin") String origin,
      @Assisted("requester") String requesterAddress
  )
  {
    super(
        new OperationInfo(
            new OperationId(),
            "RepairFromHazelcastToLdapAdmin",
            "Repair From Hazelcast To Ldap Admin Operation",
            ModuleName.ADMIN,
            true,
            true,
            Collections.<String>emptySet(),
            origin,
            requesterAddress,
            new OperationGroupSet(OperationGroup.ADMIN, OperationGroup.ACCOUNT, OperationGroup.DOMAIN),
            true,
            false
        )
    );
    mConfigProvider = configProvider;
    mDelegatedConfigAccessor = delegatedConfigAccessor;
    mDelegationSettingsEditor = delegationSettingsEditor;
    mDomainSettingsEditor = domainSettingsEditor;
    mProvisioning = provisioning;
    // Bound to the id of the OperationInfo that super created, so this stopper belongs to this
    // operation instance.
    mOperationStopper = operationStopperFactory.createOperationStopper(getOperationInfo().getId());
    mFeedback = feedback;
    // The builder returns the same mFeedback instance every time instead of building a fresh
    // container, which is how progress written in exec reaches the provider.
    mFeedbackProvider = new FeedbackProviderImpl(new FeedbackBuilder()
    {
      @Override
      public Container buildFeedback()
      {
        return mFeedback;
      }
    });
  }

  /**
   * Exports only origin and requester, the two values the assisted factory takes; everything else
   * is injected.
   */
  @Override
  @NotNull
  public Container exportParameters()
  {
    Container container = new ContainerImpl();
    OperationInfo operationInfo = getOperationInfo();
    container.putString("origin", operationInfo.getOrigin());
    container.putString("requesterAddress", operationInfo.getRequesterAddress());
    return container;
  }

  @NotNull
  @Override
  public FeedbackProvider getFeedbackProvider()
  {
    return mFeedbackProvider;
  }

  @NotNull
  @Override
  public OperationStopper getOperationStopper()
  {
    return mOperationStopper;
  }

  /**
   * Ignores the severity level and returns the same generic factory, fed with the progress
   * template, as the feedback variant below.
   */
  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel)
  {
    return new GenericNotificationBuilderFactory(
        this,
        sProgressTemplate
    );
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean includeSensitiveData)
  {
    return new GenericNotificationBuilderFactory(
        this,
        sProgressTemplate
    );
  }

  @Override
  public void exec() throws OperationBlockingError
  {
    // The log context is tied to this operation for the whole run and released in the finally
    // block, also when a ZxError escapes.
    CurrentLogContext.begin().setOperation(this).freeze();
    try
    {
      List<Domain> allDomains = mProvisioning.getAllDomains();

      // The total is stored before any domain is processed so the progress template has its
      // denominator from the start; with three domains it reads 3 while numRepDomain climbs 1, 2,
      // 3.
      mFeedback.putLong("numDomainToRep", allDomains.size());
      int counter = 0;
      for (final Domain domain : allDomains)
      {

        // Each value of the domain's multi-valued zimbraACE attribute is parsed into a ZxZimbraACE
        // so that right name and grantee type can be compared field by field.
        Set<String> attributeSet = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);

        Set<ZxZimbraACE> zxZimbraACESet = new HashSet<>();
        for (String attribute : attributeSet)
        {
          zxZimbraACESet.add(new ZxZimbraACE(attribute));
        }

        // Guava's Sets.filter returns a view over zxZimbraACESet, keeping entries whose right is
        // the domain admin right and whose grantee type is usr, both compared ignoring case. The
        // backing set is local and never changed afterwards, so the view stays fixed while
        // removeDelegated runs below.
        Set<ZxZimbraACE> acesOfDomainAdminRights = Sets.filter(
            zxZimbraACESet,
            new Predicate<ZxZimbraACE>()
            {
              @Override
              public boolean apply(@Nullable final ZxZimbraACE zxZimbraACE)
              {
                return zxZimbraACE.getRightName().equalsIgnoreCase(RightConstants.RT_domainAdminRights) &&
                    zxZimbraACE.getGranteeType().equalsIgnoreCase("usr");
              }
            }
        );

        // The delegations are read before removeDelegated deletes them from the store.
        List<ZxDomainAdminPrivilege> delegations = new ArrayList<>();
        for (final String delegatedAdmin : mDelegatedConfigAccessor.getDelegAdminListOfDomain(domain.getId()))
        {
          Account account = mProvisioning.assertAccountById(delegatedAdmin);

          // The per-domain delegated config is keyed by the admin id followed directly by the
          // domain id; admin id a1 on domain d1 gives key a1d1.
          DelegatedConfig delegatedConfig = mConfigProvider.getDelegatedConfig(
              delegatedAdmin + domain.getId()
          );
          AccountConfig accountConfig = mConfigProvider.getAccountConfig(
              account
          );
          // The view-mail and edit-features flags come from the delegated config, while the admin
          // mail quota comes from the account's own config.
          delegations.add(new ZxDomainAdminPrivilege(account, domain, delegatedConfig.canViewMail(),
              accountConfig.getDomainAdminMaxMailQuota(), delegatedConfig.canEditFeatures()));
        }

        for (ZxZimbraACE aceOfDomainAdminRight : acesOfDomainAdminRights)
        {
          // Every user holding domain admin rights on this domain is un-delegated first. The loop
          // below re-adds only the delegations read above.
          mDelegationSettingsEditor.removeDelegated(mProvisioning.assertAccountById(aceOfDomainAdminRight.getGranteeId()), domain);
        }


        // Read after the removals; its total account limit, mail quota and per-COS limits are
        // passed to upsertDomain as read.
        DomainConfig domainConfig = mConfigProvider.getDomainConfig(
            domain
        );

        // Maps each COS id in the domain config to its Cos object and its per-COS account limit;
        // id c1 with limit 50 becomes the entry (Cos of c1, 50).
        Map<Cos, Long> cosLongMap = new HashMap<>();
        DomainCOSMaxAccounts domainCOSMaxAccounts = domainConfig.getDomainCOSMaxAccounts();
        Set<String> cosKeySet = domainCOSMaxAccounts.getAllCos();

        for (final String cosKeyString : cosKeySet)
        {
          cosLongMap.put(
              mProvisioning.getCosById(cosKeyString),
              domainCOSMaxAccounts.getMaxAccountPerCos(cosKeyString)
          );
        }

        mDomainSettingsEditor.upsertDomain(
            domain,
            domainConfig.getDomainMaxAccounts(),
            domainConfig.getMailDomainQuota(),
            cosLongMap
        );

        for (final ZxDomainAdminPrivilege delegation : delegations)
        {
          // Argument order differs from the ZxDomainAdminPrivilege constructor: here the
          // edit-features flag comes before the quota.
          mDelegationSettingsEditor.upsertDelegated(
              delegation.admin,
              domain,
              delegation.viewMail,
              delegation.canEditFeatureTab,
              delegation.adminQuota
          );
        }

        // Pre-increment stores the number of domains finished so far, so after the second domain
        // the key holds 2; on a ZxError it keeps the count of domains completed before the
        // failure.
        mFeedback.putLong("numRepDomain", ++counter);
      }
    }
    catch (ZxError zxError)
    {
      // The full exception text goes to the admin log before wrapping; nothing here undoes changes
      // already applied to earlier domains, or to the failing domain before the error.
      ZELog.admin.err(Utils.exceptionToString(zxError));
      throw new OperationBlockingError(zxError);
    }
    finally
    {
      CurrentLogContext.end();
    }

  }

  /**
   * Returns true when the set holds a user grant of the right to the grantee, written either with
   * a + modifier or with none, and holds no - grant of the same right; a null set returns false.
   */
  private boolean hasRight(
      Set<String> attributeSet,
      final Account grantee,
      String right
  )
  throws ZxError
  {
    if (attributeSet == null)
      return false;

    ZxZimbraACE positiveRight = new ZxZimbraACE(grantee.getId(),"usr",right,"+");
    ZxZimbraACE positiveRight2 = new ZxZimbraACE(grantee.getId(),"usr",right);
    ZxZimbraACE negativeRight = new ZxZimbraACE(grantee.getId(),"usr", right,"-");

    // A deny entry wins over either allow form: if both the + and - strings are present the result
    // is false.
    return (attributeSet.contains(positiveRight.buildACEString()) || attributeSet.contains(positiveRight2.buildACEString()))
        && !attributeSet.contains(negativeRight.buildACEString());

  }

}
