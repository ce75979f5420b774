/*
 * Grants and revokes the access-control entries (zimbraACE values) and account attributes that
 * make an account a delegated administrator for one domain, and keeps the per-account and
 * per-delegation config objects in step. upsertDelegated and removeDelegated both start by
 * confirming that the com_jalretia_jalretia zimlet exists. They then update config, and then add
 * or remove ACE strings on the delegated domain, its COS entries, the account's own domain and the
 * zimlet. The grant path ends by invalidating provisioning caches locally and on each other listed
 * server over a link stream. Removal strips account-wide settings only when no other delegated
 * domain remains. upgradeAdmin backfills group rights when moving from version 1 to 2.
 */
package com.jalretia.admin.settings;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.jalretia.admin.ZxZimbraACE;
import com.jalretia.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.Attribute;
import com.jalretia.lib.provisioning.ConfigProvider;
import com.jalretia.lib.provisioning.DelegatedConfig;
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;
import com.jalretia.lib.provisioning.DomainConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Entry;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Targetby;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

/**
 * Builds each ACE through ZxZimbraACE with grantee type "usr" and the account id. It tells grant,
 * deny and "+" variants apart only by the modifier string.
 */
public class DelegationSettingsEditor
{
  private final Provisioning mProvisioning;
  private       ConfigAccessor mConfigAccessor;
  private ZxLinkStreamProvider mZxLinkStreamProvider;
  private final ConfigProvider mConfigProvider;
  private final DelegatedConfigAccessor mDelegatedConfigAccessor;


  @Inject
  public DelegationSettingsEditor(Provisioning provisioning,
                                  ConfigAccessor configAccessor,
                                  ZxLinkStreamProvider zxLinkStreamProvider,
                                  ConfigProvider configProvider,
                                  DelegatedConfigAccessor delegatedConfigAccessor)
  {
    mProvisioning = provisioning;
    mConfigAccessor = configAccessor;
    mZxLinkStreamProvider = zxLinkStreamProvider;
    mConfigProvider = configProvider;
    mDelegatedConfigAccessor = delegatedConfigAccessor;
  }


  /**
   * A negative quota means no quota limit. That value stores null on the account and removes
   * configureQuota from the domain, while zero or more grants it. The zimlet check runs before any
   * write, so a missing zimlet leaves everything untouched.
   */
  public void upsertDelegated(@NotNull Account account, @NotNull Domain domain, boolean allowDelegatedAuth, boolean allowEditFeature, long zimbraDomainAdminMaxMailQuota) throws ZxError {
    ZELog.admin.info("Upsert Delegated values: \n" + "zimbraDomainAdminMaxMailQuota: " + zimbraDomainAdminMaxMailQuota + "\n" + "allowDelegatedAuth: " + allowDelegatedAuth + "\n" + "allowEditFeature: " +allowEditFeature +"\n" + "account name: " + account.getName() + ", account id: " + account.getId() + "\n" + "domain name: " + domain.getName() + ", domain id: " + domain.getId());
    zimletCheck();

    AccountConfig accountConfig = mConfigProvider.getAccountConfig(account);
    // The delegation config key is the account id directly followed by the domain id.
    // removeDelegated must build it the same way to reach the same record.
    DelegatedConfig delegatedConfig = mConfigProvider.getDelegatedConfig(account.getId()+domain.getId());
    accountConfig.setDomainAdminMaxMailQuota(zimbraDomainAdminMaxMailQuota);
    delegatedConfig.setCanEditFeature(allowEditFeature);
    delegatedConfig.setCanViewMail(allowDelegatedAuth);

    // Account attributes go first, then the domain and zimlet ACEs, then COS rights. Caches are
    // flushed only after all writes, so other servers reload the final state.
    writeDelegatedAdminPermissions(account, zimbraDomainAdminMaxMailQuota);
    writeDomainToAdminDelegation(account, domain, allowDelegatedAuth, allowEditFeature, zimbraDomainAdminMaxMailQuota);

    writeCosToAdminDelegation(account, domain);

    invalidateAllCache();
  }

  private void invalidateAllCache() throws ZxError
  {
    // Clears this server's provisioning cache first. The loop then asks the other servers to do
    // the same through a ZxCore invalidateAllCache request.
    mProvisioning.invalidateAllCache();
    JSONObject request = new JSONObject();

    request.put("module","ZxCore");
    request.put("action", "invalidateAllCache");
    request.put("zxlink", "true");

    for (String host : mConfigAccessor.getServerList()) {
      // Skips the current server, whose cache was already cleared directly above.
      if (!mConfigAccessor.getCurrentServer().equals(host)) {
        try{
          ZELinkStream stream = mZxLinkStreamProvider.getStreamTo(host);
          try {
            stream.writeHeader(request);
            stream.writeEndOfPacket();

            if (!stream.readPacket()) {
              ZELog.admin.info("Unable read from " + host);
              //TODO should we throw and error?
              stream.close();
            }
            // A reply without an "ok" field counts as not ok. Either way the outcome is only
            // logged, and no error reaches the caller.
            if (stream.getJSON().optBoolean("ok",false)) {
              ZELog.admin.warn("flush ok from " + host);
            } else {
                ZELog.admin.warn("flush not ok from " + host);
            }
          } catch (Exception ex) {
            ZELog.admin.warn("Unable to communicate with server " + host);

          } finally {
            // Hands the stream back to the provider whether the exchange succeeded or threw.
            mZxLinkStreamProvider.pushStream(stream, host);
          }
        } catch (UnableToConnectToServerError ignored) {}
      }
    }
  }

  /**
   * Grants domainAdminCosRights on each COS named in the domain's COS max-accounts config. These
   * COS entries are the same ones removeNotValidCosRights later considers for revocation.
   */
  private void writeCosToAdminDelegation(Account account, Domain domain) throws ZxError
  {
    for (String cosId : mConfigProvider.getDomainConfig(domain).getDomainCOSMaxAccounts().getAllCos()) {
      addPermissionToEntry(mProvisioning.getCosById(cosId), account, RightConstants.RT_domainAdminCosRights,true);
    }
  }

  /**
   * Admin console UI components appended to a delegated account. removeDelegated clears the whole
   * attribute once the last delegation is gone.
   */
  private static final List<String> sAdminConsoleUiComponents = new ArrayList<String>(){{
    add("DLListView");
    add("accountListView");
    add("aliasListView");
    add("resourceListView");
    add("saveSearch");
    add("domainListView");
  }};

  private void writeDelegatedAdminPermissions(Account account, long zimbraDomainAdminMaxMailQuota)
  {
    // Example: 1024 becomes "1024", and -1 becomes null, so the attribute is written without a
    // numeric limit.
    final String quota = zimbraDomainAdminMaxMailQuota >= 0 ? String.valueOf(zimbraDomainAdminMaxMailQuota) : null;

    Map<String,Object> accountAttr = new HashMap<String, Object>();

    accountAttr.put(ProvisioningImp.A_zimbraDomainAdminMaxMailQuota, quota);
    accountAttr.put(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, "TRUE");

    // Added value by value through addMultiAttrValue rather than inside the modifyAttrs map, so
    // components the account already has are kept.
    for (String uiComponent : sAdminConsoleUiComponents) {
      account.addMultiAttrValue(ProvisioningImp.A_zimbraAdminConsoleUIComponents, uiComponent);
    }

    mProvisioning.modifyAttrs(account, accountAttr);

    // Grants getAccountInfo on the account itself, with the same account as grantee by name. The
    // last-domain branch of removeDelegated revokes this grant.
    mProvisioning.grantRight(TargetType.account.getCode(),
                             Targetby.id, account.getId(),
                             "usr",
                             GrantedBy.name, account.getName(),
                             RightConstants.RT_getAccountInfo);
  }

  /**
   * Writes the domain-level ACEs for one delegation. Flags set to false produce explicit deny ACEs
   * rather than leaving the right absent.
   */
  private void writeDomainToAdminDelegation(@NotNull Account account, @NotNull Domain domain, boolean allowDelegatedAuth, boolean allowEditFeature, long zimbraDomainAdminMaxMailQuota) throws ZxError {
    if (zimbraDomainAdminMaxMailQuota >= 0) {
      addPermissionToEntry(domain, account, RightConstants.RT_configureQuota,  true);
    } else {
      removePermissionFromEntry(domain, account, RightConstants.RT_configureQuota);
    }

    // With allowDelegatedAuth false, this writes the "-" form of adminLoginAs and drops the plain
    // grant.
    addPermissionToEntry(domain, account, RightConstants.RT_adminLoginAs,  allowDelegatedAuth);

    addPermissionToEntry(domain, account, RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights,  allowEditFeature);
    addPermissionToEntry(domain, account, RightConstants.RT_domainAdminRights,  true);

    // The distribution-list shares tab right is only granted on versions before 8. From 8 on,
    // group rights are granted instead.
    if (ZimbraVersion.current.lessThan(8)) {
      addPermissionToEntry(domain, account, RightConstants.RT_domainAdminConsoleDLSharesTabRights, true);
    }

    // The zimlet is asserted again here. If it fails at this point, the domain ACEs above have
    // already been written when the error is thrown.
    try {
      final Zimlet jalretiaZimlet = mProvisioning.assertZimlet("com_jalretia_jalretia");
      addPermissionToEntry(jalretiaZimlet, account, RightConstants.RT_domainAdminZimletRights, true);
    } catch (ZimbraException ignore) {
      ZELog.admin.err(ignore.getMessage());
      OperationBlockingError opError = new OperationBlockingError(ErrorCode.UNABLE_TO_FIND_ZIMLET);
      opError.setDetail("zimlet", Collections.singletonList("com_jalretia_jalretia"));
      throw opError;
    }

    // The saved-search rights go on the domain the admin account itself belongs to, not on the
    // delegated domain.
    final Domain accountNativeDomain = mProvisioning.assertDomainById(account.getDomainId());
    addPermissionToEntry(accountNativeDomain, account, RightConstants.RT_setAdminSavedSearch, true);
    addPermissionToEntry(accountNativeDomain, account, RightConstants.RT_viewAdminSavedSearch, true);

    if (ZimbraVersion.current.isAtLeast(8)) {
      addGroupRights(account, domain);
    }
  }


  /**
   * Shared by addGroupRights, removeGroupRights and upgradeAdmin, so a change here affects
   * granting, revoking and upgrading alike.
   */
  private static final List<String> sGroupRightsList = new ArrayList<String>(){{
    add(RightConstants.RT_addGroupAlias);
    add(RightConstants.RT_addGroupMember);
    add(RightConstants.RT_createGroup);
    add(RightConstants.RT_deleteGroup);
    add(RightConstants.RT_getGroup);
    add(RightConstants.RT_listGroup);
    add(RightConstants.RT_modifyGroup);
    add(RightConstants.RT_removeGroupAlias);
    add(RightConstants.RT_removeGroupMember);
    add(RightConstants.RT_renameGroup);
  }};

  /**
   * Grants each listed group right on the domain through the provisioning grant API rather than by
   * editing the ACE attribute directly.
   */
  private void addGroupRights(@NotNull Account account, @NotNull Domain domain) {
    for(String groupRight : sGroupRightsList) {
      mProvisioning.grantRight(TargetType.domain.getCode(),
                               Targetby.id,
                               domain.getId(),
                               "usr",
                               GrantedBy.name,
                               account.getName(),
                               groupRight);
    }
  }


  private void removeGroupRights(@NotNull Account account, @NotNull Domain domain) {
    for(String groupRight : sGroupRightsList) {
      mProvisioning.revokeRight(TargetType.domain.getCode(),
                                 Targetby.id,
                                 domain.getId(),
                                 "usr",
                                 GrantedBy.name,
                                 account.getName(),
                                 groupRight, null);
    }
  }

  /**
   * Removes one domain delegation. Account-wide attributes, the saved-search and zimlet rights,
   * and getAccountInfo are removed only when this was the account's last delegation.
   */
  public void removeDelegated(@NotNull Account account, @NotNull Domain domain) throws ZxError
  {
    ZELog.admin.info("Remove Delegated values: ");
    ZELog.admin.info( "account name: " + account.getName() + ", account id: " + account.getId());
    ZELog.admin.info("domain name: " + domain.getName() + ", domain id: " + domain.getId());
    zimletCheck();

    DomainConfig domainConfig = mConfigProvider.getDomainConfig(domain);

    AccountConfig accountConfig = mConfigProvider.getAccountConfig(account);
    DelegatedConfig delegatedConfig = mConfigProvider.getDelegatedConfig(account.getId()+domain.getId());

    delegatedConfig.deleteAttribute(Attribute.canEditFeatures);
    delegatedConfig.deleteAttribute(Attribute.canViewMail);

    // True only if no other domain holds a domainAdminRights ACE for the account and no other
    // delegation config exists for it. Example: one other domain with the ACE makes lastDomain
    // false, so the account keeps its delegated-admin flag.
    final boolean lastDomain = !accountHasOtherDomains(account, domain) && !accountHasOthersDelegBeyondThis(account, domain);

    removePermissionFromEntry(domain, account, RightConstants.RT_configureQuota);
    removePermissionFromEntry(domain, account, RightConstants.RT_adminLoginAs);
    removePermissionFromEntry(domain, account, RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights);
    removePermissionFromEntry(domain, account, RightConstants.RT_domainAdminRights);

    if (ZimbraVersion.current.lessThan(8)) {
      removePermissionFromEntry(domain, account, RightConstants.RT_domainAdminConsoleDLSharesTabRights);
    }

    // Passes this domain's id so its own delegation config is skipped when collecting COS to keep.
    removeNotValidCosRights(account, domainConfig, domain.getId());

    if (ZimbraVersion.current.isAtLeast(8)) {
      removeGroupRights(account, domain);
    }

    if (lastDomain) {

      accountConfig.deleteAttribute(Attribute.domainAdminMaxMailQuota);
      // Quota and UI components are cleared with a null value through account.modify.
      account.modify(Collections.<String, Object>singletonMap(ProvisioningImp.A_zimbraDomainAdminMaxMailQuota, null));
      account.modify(Collections.<String, Object>singletonMap("zimbraAdminConsoleUIComponents", null));

      final Domain accountNativeDomain = mProvisioning.assertDomainById(account.getDomainId());
      removePermissionFromEntry(accountNativeDomain, account, RightConstants.RT_setAdminSavedSearch);
      removePermissionFromEntry(accountNativeDomain, account, RightConstants.RT_viewAdminSavedSearch);

      try {
        final Zimlet jalretiaZimlet = mProvisioning.assertZimlet("com_jalretia_jalretia");
        removePermissionFromEntry(jalretiaZimlet, account, RightConstants.RT_domainAdminZimletRights);
      } catch (ZimbraException ignore) {
        ZELog.admin.err(ignore.getMessage());
        OperationBlockingError opError = new OperationBlockingError(ErrorCode.UNABLE_TO_FIND_ZIMLET);
        opError.setDetail("zimlet", Collections.singletonList("com_jalretia_jalretia"));
        throw opError;
      }

      mProvisioning.revokeRight(TargetType.account.getCode(),
                                Targetby.id, account.getId(),
                                "usr",
                                GrantedBy.name, account.getName(),
                                RightConstants.RT_getAccountInfo, null);

      // Marks the account as no longer a delegated admin, only after its other admin rights are
      // gone.
      account.modify(Collections.<String, Object>singletonMap(ProvisioningImp.A_zimbraIsDelegatedAdminAccount, "FALSE"));
    }
  }

  /**
   * Throws OperationBlockingError with the zimlet name as detail when the zimlet cannot be
   * asserted. Both public editors call this before changing anything.
   */
  private void zimletCheck() throws OperationBlockingError {
    try {
      mProvisioning.assertZimlet("com_jalretia_jalretia");
    } catch (ZimbraException ignore) {
      ZELog.admin.err(ignore.getMessage() + "\nNO Modification performed");
      OperationBlockingError opError = new OperationBlockingError(ErrorCode.UNABLE_TO_FIND_ZIMLET);
      opError.setDetail("zimlet", Collections.singletonList("com_jalretia_jalretia"));
      throw opError;
    }
  }


  /**
   * Returns true at the first delegation config whose domain differs from the given one. An empty
   * list, or one holding only this domain, gives false.
   */
  private boolean accountHasOthersDelegBeyondThis(@NotNull Account account, @NotNull Domain domain) {
      List<DelegatedConfig> delegConfigListByAccount = mDelegatedConfigAccessor.getDelegConfigListByAccount(account.getId());
      for (DelegatedConfig config : delegConfigListByAccount) {
        if (config.getDomainId().equals(domain.getId())) continue;
        return true;
      }
      return false;
  }

  /**
   * A COS right is revoked only when no domain other than excludedDomainId in the account's
   * delegated-config list also uses that COS. COS rights shared with another delegated domain are
   * kept.
   */
  private void removeNotValidCosRights(Account account, DomainConfig domainConfig, String excludedDomainId) throws ZxError {
    List<DelegatedConfig> remainingDelegatedConfigListByAccount = mDelegatedConfigAccessor.getDelegConfigListByAccount(account.getId());

    Set<String> cosIdToRemove = domainConfig.getDomainCOSMaxAccounts().getAllCos();

    Set<String> cosIdToPreserve = new HashSet<String>();
    for (DelegatedConfig config : remainingDelegatedConfigListByAccount) {
      if (config.getDomainId().equals(excludedDomainId)) continue;
      Set<String> cosIdToPreserveOnThatDomain = mConfigProvider.getDomainConfig(mProvisioning.assertDomainById(config.getDomainId())).getDomainCOSMaxAccounts().getAllCos();
      cosIdToPreserve.addAll(cosIdToPreserveOnThatDomain);
    }

    // Example: the removed domain uses COS {c1, c2} and another delegated domain uses {c2, c3}.
    // Only c1 keeps its place in cosIdToRemove, so only c1 has its right revoked.
    for (String preserve : cosIdToPreserve) {
      if (cosIdToRemove.contains(preserve)) {
        cosIdToRemove.remove(preserve);
      }
    }

    for (String remove : cosIdToRemove) {
      Cos cosById = mProvisioning.getCosById(remove);
      removePermissionFromEntry(cosById, account, RightConstants.RT_domainAdminCosRights);
    }
  }

  /**
   * Scans the zimbraACE values of all domains except the excluded one for a domainAdminRights
   * grant to this account, in plain or "+" form. Deny entries are not counted.
   */
  private boolean accountHasOtherDomains(Account account, Domain excludedDomain) throws ZxError {
    final String[] delegatedAces = new String[]{
        new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_domainAdminRights).buildACEString(),
        new ZxZimbraACE(account.getId(), "usr", RightConstants.RT_domainAdminRights, "+").buildACEString(),
    };

    for (Domain domain : mProvisioning.getAllDomains()) {
      if (domain.getId().equals(excludedDomain.getId())) {
        continue;
      }

      for (String ace : delegatedAces) {
        if (domain.getMultiAttrSet("zimbraACE").contains(ace)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Removes the plain, "-" and "+" forms so the right is gone whichever modifier it was written
   * with.
   */
  private void removePermissionFromEntry(Entry entry, Account account, String right) throws ZxError {
    final String[] possibleAces = {
        new ZxZimbraACE(account.getId(), "usr", right, "").buildACEString(),
        new ZxZimbraACE(account.getId(), "usr", right, "-").buildACEString(),
        new ZxZimbraACE(account.getId(), "usr", right, "+").buildACEString()
    };
    for (String ace : possibleAces) {
      entry.removeMultiAttrValue(ProvisioningImp.A_zimbraACE, ace);
    }
  }

  /**
   * Adds the ACE for the wanted state and removes its opposite. Example: hasRight false adds the
   * "-" form and removes the plain form. A "+" form, if present, is left as is.
   */
  private void addPermissionToEntry(Entry entry, Account account, String right, boolean hasRight) throws ZxError {
    final String zimbraAce = new ZxZimbraACE(account.getId(), "usr", right, hasRight ? "" : "-").buildACEString();
    final String negativeZimbraAce = new ZxZimbraACE(account.getId(), "usr", right, !hasRight ? "" : "-").buildACEString();

    entry.addMultiAttrValue(ProvisioningImp.A_zimbraACE, zimbraAce);

    entry.removeMultiAttrValue(ProvisioningImp.A_zimbraACE, negativeZimbraAce);
  }


  /**
   * Acts only for the step from version 1 to 2, and any other pair does nothing. It parses each
   * domain's ACEs, keeps non-denying domainAdminRights grants to users, and grants group rights to
   * those grantees.
   */
  public void upgradeAdmin(int fromVersion, int toVersion) throws ZxError {
    if (fromVersion == 1 && toVersion == 2) {
      List<Domain> allDomains = mProvisioning.getAllDomains();
      for (Domain domain : allDomains) {
        final Set<String> attributeSet = domain.getMultiAttrSet(ProvisioningImp.A_zimbraACE);
        final Set<ZxZimbraACE> zxZimbraACESet = new HashSet<ZxZimbraACE>();
        for (String attribute : attributeSet) {
          zxZimbraACESet.add(new ZxZimbraACE(attribute));
        }

        final Set<ZxZimbraACE> acesOfDomainAdminRights = Sets.filter(zxZimbraACESet, new Predicate<ZxZimbraACE>() {
          @Override
          public boolean apply(@Nullable ZxZimbraACE zxZimbraACE) {
            return zxZimbraACE.getRightName().equalsIgnoreCase(RightConstants.RT_domainAdminRights) &&
                   zxZimbraACE.getGranteeType().equalsIgnoreCase("usr") &&
                   (zxZimbraACE.getRightModifier().equals("") || zxZimbraACE.getRightModifier().equals("+"));
          }
        });

        for (ZxZimbraACE aceOfDomainAdminRight : acesOfDomainAdminRights) {
          Account granteeAccount = mProvisioning.getAccountById(aceOfDomainAdminRight.getGranteeId());

          // Grantees whose account can no longer be found are skipped.
          if (granteeAccount == null) continue;

          // Only accounts flagged as delegated admins that are not full admins receive group
          // rights.
          if (granteeAccount.isIsDelegatedAdminAccount() && !granteeAccount.isIsAdminAccount()) {
            addGroupRights(granteeAccount, domain);
          }
        }
      }
    }
  }
}
