/*
 * Static helpers that read and rewrite domain-admin delegation through provisioning: which
 * accounts may administer which domains, and with which extra rights, quotas and admin-console
 * views. Delegation is derived from each domain's ACE attribute. getDelegatedAdminInfo parses
 * those entries into ZxDomainAdminPrivilege rows, and the membership checks, the
 * administered-domain lookups and the zimlet-rights step all read that list. setDelegationSettings
 * is the write path: it strips rights from removed rows, clears admins absent from the new
 * settings, writes each new row, then adds COS rights, default views and zimlet rights. Writers
 * read a multi-valued attribute, edit it as a Set and hand the result to Provisioning.modifyAttrs,
 * reporting failure by boolean, error list or log.
 */
package com.jalretia.admin;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.Zimlet;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

import static org.openzal.zal.ProvisioningImp.A_zimbraACE;
import static org.openzal.zal.ProvisioningImp.A_zimbraAdminConsoleUIComponents;
import static org.openzal.zal.ProvisioningImp.A_zimbraDomainAdminMaxMailQuota;
import static org.openzal.zal.ProvisioningImp.A_zimbraDomainCOSMaxAccounts;
import static org.openzal.zal.ProvisioningImp.A_zimbraDomainMaxAccounts;
import static org.openzal.zal.ProvisioningImp.A_zimbraIsDelegatedAdminAccount;
import static org.openzal.zal.ProvisioningImp.A_zimbraMailDomainQuota;
import static org.openzal.zal.RightConstants.RT_adminLoginAs;
import static org.openzal.zal.RightConstants.RT_domainAdminConsoleAccountsFeaturesTabRights;
import static org.openzal.zal.RightConstants.RT_domainAdminConsoleDLSharesTabRights;
import static org.openzal.zal.RightConstants.RT_domainAdminRights;
import static org.openzal.zal.RightConstants.RT_getZimlet;
import static org.openzal.zal.RightConstants.RT_listZimlet;
import static org.openzal.zal.RightConstants.RT_setAdminSavedSearch;
import static org.openzal.zal.RightConstants.RT_viewAdminSavedSearch;

/**
 * Holds only static methods and no fields, so every query reads domains, accounts and ACEs from
 * provisioning again on each call.
 */
public class ZxAdminUtils {

    /**
     * True if the account administers at least one domain. The domain list and the delegation rows
     * are loaded once and then checked domain by domain, so the ACEs are not parsed again for each
     * domain.
     */
    public static boolean hasDomainAdminPrivileges(Provisioning prov, Account account) throws ZimbraException {
        Collection<Domain> domainCollection = prov.getAllDomains();
        // Loads the rows for all domains and accounts, because both filters are null in the
        // one-argument overload.
        ZxDelegationSettings delegationSettings = getDelegatedAdminInfo(prov);
        for (Domain domain : domainCollection) {
            try {
                // A full admin passes on the first domain. With zero domains the loop never runs,
                // so even a full admin gets false.
                if( !isUserDomainAdmin(account, domain, delegationSettings) )
                    continue;
                return true;
            } catch (Exception e) {
                ZELog.admin.debug( Utils.exceptionToString(e) );
            }
        }
        return false;
    }

    /**
     * Full admins count as admins of every domain. Other accounts must carry the delegated flag
     * and appear in a row that matches both the account ID and the domain ID. delegationRights
     * must be non-null whenever the account is delegated and not a full admin.
     */
    public static boolean isUserDomainAdmin(Account account, Domain domain, ZxDelegationSettings delegationRights) {
        if (account == null || domain == null)
            return false;
        if (account.isIsAdminAccount())
            return true;
        if (!account.isIsDelegatedAdminAccount())
            return false;
        for ( ZxDomainAdminPrivilege row : delegationRights.settingList ) {
             if (row.admin.getId().equals( account.getId() )  &&  row.domain.getId().equals( domain.getId() ) )
                 return true;
        }
        return false;
    }

    /**
     * Same rule as the Domain overload, but the domain is given by name and compared against each
     * row's domain name instead of its ID.
     */
    public static boolean isUserDomainAdmin(Account account, String domain, ZxDelegationSettings delegationRights) {
        if (account == null || domain == null)
            return false;
        if (account.isIsAdminAccount())
            return true;
        if (!account.isIsDelegatedAdminAccount())
            return false;
        String accountId = account.getId();
        for (ZxDomainAdminPrivilege row : delegationRights.settingList) {
            if (accountId.equals(row.admin.getId()) && domain.equals(row.domain.getName()))
                return true;
        }
        return false;
    }

    /**
     * Counts the domain's accounts by loading them all. It returns -1 on a provisioning error, so
     * callers can tell a failure apart from an empty domain, which gives 0.
     */
    public static long getNumAccountsOnDomain(Domain domain) {
        try {
            return domain.getAllAccounts().size();
        } catch (ZimbraException e) {
            return -1;
        }
    }

    public static long getMaxAccountsOnDomain(Domain domain) throws ZimbraException {
        return domain.getDomainMaxAccounts();
    }

    /**
     * Rewrites the domain's ACE attribute with the set left after
     * ZxUserACEs.removeNONUserACEsFromCollection has edited it. It returns false only when a
     * ZimbraException occurs.
     */
    public static boolean removeAcesFromDomain(Provisioning provisioning, Domain domain) {
        try {
            Map<String, Object> attrs = new HashMap<String, Object>();
            Set<String> newAttributes = domain.getMultiAttrSet(A_zimbraACE);
            ZxUserACEs.removeNONUserACEsFromCollection(newAttributes);
            Object[] newAttrArray = new Object[newAttributes.size()];
            newAttrArray = newAttributes.toArray(newAttrArray);
            attrs.put(A_zimbraACE, newAttrArray);
            provisioning.modifyAttrs(domain, attrs);
            return true;
        } catch (ZimbraException e) {
            return false;
        }
    }

    /**
     * Drops from the domain's ACE attribute every entry whose grantee ID equals the account's ID,
     * whatever right it carries, and writes the remainder back.
     */
    public static boolean removeAcesFromDomain(Provisioning provisioning, Domain domain, Account account) {
        try {
            Map<String, Object> attrs = new HashMap<String, Object>();
            Set<String> newAttributes = domain.getMultiAttrSet(A_zimbraACE);
            // A String[] is passed in, so toArray fills an array of the attribute's own element
            // type.
            Object[] newAttrArray = new String[newAttributes.size()];
            newAttrArray = newAttributes.toArray(newAttrArray);

            final String accountId = account.getId();
            newAttrArray = ZEArrayUtils.removeFromArray(newAttrArray, new ZEArrayUtils.Selector<Object>() {
                @Override
                public boolean select(Object element) {
                    try {
                        // An entry that cannot be parsed raises ZxError. The selector then answers
                        // false, so that entry is not picked and stays in the attribute.
                        ZxZimbraACE ace = new ZxZimbraACE(element.toString());
                        return ace.getGranteeId().equals(accountId);
                    }
                    catch (ZxError e)
                    {
                        return false;
                    }
                }
            });
            attrs.put(A_zimbraACE, newAttrArray);
            provisioning.modifyAttrs(domain, attrs);
            return true;
        } catch (ZimbraException e) {
            return false;
        }
    }

    /**
     * Clears the account's admin-console UI components and then clears the same attribute on each
     * distribution list the account belongs to. A list only counts when it lives in the account's
     * own domain.
     */
    public static boolean removeAllAdminUIViews(Provisioning provisioning, Account account) {
        Map<String, Object> attrs = new HashMap<String, Object>();
        // The same map, holding a null value, is reused for the account and for every matching
        // list, so each of them gets the attribute cleared.
        attrs.put(A_zimbraAdminConsoleUIComponents, null);
        try {
            provisioning.modifyAttrs(account, attrs);

            Set<String> distributionListSet = account.getDistributionLists();
            // An account with no list memberships is done after the account update. Skipping the
            // domain scan here also avoids listing every distribution list of the domain.
            if( distributionListSet.isEmpty() ) {
                return true;
            }

            Domain domain = ZEUtils.getDomainByNameOrId(provisioning, account.getDomainId());
            if( domain == null )
                return true;

            List<DistributionList> domainDistributionListSet = provisioning.getAllDistributionLists(domain);
            for(DistributionList dl : domainDistributionListSet) {
                // getDistributionLists is matched against list IDs, so a list is only touched when
                // the account's set holds its ID.
                if( distributionListSet.contains(dl.getId()) )
                    provisioning.modifyAttrs(dl, attrs);
            }
            return true;
        } catch (ZimbraException e) {
            return false;
        }
    }

    /**
     * Adds the six standard list views to whatever components the account already has. Because a
     * Set is used, calling this twice leaves no duplicates.
     */
    public static boolean addDefaultViewsToUser(Provisioning provisioning, Account account) {
        try
        {
            Map<String, Object> attrs = new HashMap<String, Object>();
            Set<String> newAttributes = account.getMultiAttrSet(A_zimbraAdminConsoleUIComponents);
            newAttributes.add("DLListView");
            newAttributes.add("accountListView");
            newAttributes.add("aliasListView");
            newAttributes.add("resourceListView");
            newAttributes.add("saveSearch");
            newAttributes.add("domainListView");
            Object[] newAttrArray = new Object[newAttributes.size()];
            newAttrArray = newAttributes.toArray(newAttrArray);
            attrs.put(A_zimbraAdminConsoleUIComponents, newAttrArray);
            provisioning.modifyAttrs(account, attrs);
            return true;
        }
        catch (ZimbraException e)
        {
            return false;
        }
    }

    /**
     * Blanks three domain limits in separate tries, so a failure in one step does not stop the
     * others. An empty returned list means every attempted step succeeded.
     */
    public static List<String> resetDomainSettings(Provisioning provisioning, Domain domain) {
        Map<String, Object> attrs = new HashMap<String, Object>();
        List<String> errors = new ArrayList<String>();
        try
        {
            attrs.put(A_zimbraDomainCOSMaxAccounts, "");
            provisioning.modifyAttrs(domain, attrs);
        }
        catch (ZimbraException e)
        {
            String err = "Error in removing COS account limit settings for domain " + domain.getName();
            errors.add(err);
        }

        try
        {
        attrs.put(A_zimbraDomainMaxAccounts, "");
        provisioning.modifyAttrs(domain, attrs);
        }
        catch (ZimbraException e)
        {
            String err = "Error in removing domain account limit setting for domain " + domain.getName();
            errors.add(err);
        }

        // The mail-domain quota is only blanked when the running server version is at least 8; on
        // older versions this step is skipped and adds no error.
        if( ZimbraVersion.current.isAtLeast(8) ) {
            try
            {
                attrs.put(A_zimbraMailDomainQuota, "");
                provisioning.modifyAttrs(domain, attrs);
            }
            catch (ZimbraException e)
            {
                String err = "Error in removing mail domain quota setting for domain " + domain.getName();
                errors.add(err);
            }
        }

        return errors;
    }

    /**
     * Returns the text after the first '@', or null for a null name or a name without '@'. For
     * example, with '@' at index 4 the result starts at index 5, and a trailing '@' gives an empty
     * string rather than null.
     */
    public static String getDomainNameFromAccountName(String accountName) {
        if( accountName == null )
            return null;
        int index = accountName.indexOf('@');
        if (index > -1) {
            try {
                return accountName.substring(index + 1);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds one settings row per domain, holding the account limit, the mail domain quota and the
     * per-COS account limits from ZxAdminCosUtils.
     */
    public static ZxDomainSettings getDomainSettings(Provisioning provisioning) throws ZimbraException {
        List<Domain> domainList = provisioning.getAllDomains();
        List<ZxDomainSettingRow> rowList = new ArrayList<ZxDomainSettingRow>();
        for (Domain domain : domainList) {
            Long accountLimit = getDomainAccountLimit(domain);
            Long domainAccountQuota = domain.getMailDomainQuota();
            Map<Cos, Long> accountLimitsPerCos = ZxAdminCosUtils.getDomainAccountLimitPerCos(provisioning, domain);
            rowList.add( new ZxDomainSettingRow(domain, accountLimit, domainAccountQuota, accountLimitsPerCos) );
        }

        return new ZxDomainSettings(rowList);
    }

    /**
     * Collects delegation rows across domains, then sorts them by the natural order of
     * ZxDomainAdminPrivilege. A non-null selectedDomain keeps only that domain. Otherwise a
     * delegated selectedAccount narrows the scan to the domains it already administers. With both
     * null, every domain is scanned.
     */
    public static ZxDelegationSettings getDelegatedAdminInfo(Provisioning prov, Domain selectedDomain, Account selectedAccount) throws ZimbraException {
        List<ZxDomainAdminPrivilege> infoList = new ArrayList<ZxDomainAdminPrivilege>();

        List<Domain> domainList = prov.getAllDomains();
        Set<String> delegateDomainsForAccountList = new HashSet<String>();

        if (selectedAccount != null && selectedAccount.isIsDelegatedAdminAccount()) {
            // getAdministeredDomainIds calls the overload with both filters null, so this lookup
            // goes only one level deep and does not recurse again.
            delegateDomainsForAccountList = getAdministeredDomainIds(prov, selectedAccount);
        }
        for (Domain domain : domainList) {
            // An account that administers nothing leaves the set empty, and the empty set disables
            // this filter. Such an account therefore gets the rows of all domains, not an empty
            // result.
            if( (selectedDomain != null && !domain.getId().equals(selectedDomain.getId())) ||
                ( selectedDomain == null && !delegateDomainsForAccountList.isEmpty() && !delegateDomainsForAccountList.contains(domain.getId()))) {
                continue;
            }
            infoList.addAll( getDelegatedAdminInfoForDomain(prov, domain, selectedAccount).settingList );
        }
        Collections.sort(infoList);
        return new ZxDelegationSettings(infoList);
    }

    public static ZxDelegationSettings getDelegatedAdminInfo(Provisioning prov) throws ZimbraException {
        return getDelegatedAdminInfo(prov, null, null);
    }

    /**
     * Casts the domain's maximum account count to long and boxes it for the settings row.
     */
    private static Long getDomainAccountLimit(Domain domain) {
        return (long)domain.getDomainMaxAccounts();
    }

    /**
     * Parses each ACE on the domain and yields one row for each grantee that is a delegated admin
     * holding the domain-admin right, compared without regard to case. An entry that fails to
     * parse, or whose grantee no longer exists, is skipped. Only ZxError is swallowed, so other
     * failures reach the caller.
     */
    private static ZxDelegationSettings getDelegatedAdminInfoForDomain(Provisioning prov, Domain domain, Account account) throws ZimbraException {
        Set<ZxDomainAdminPrivilege> infoList = new HashSet<ZxDomainAdminPrivilege>();

        Set<String> attributeSet = domain.getMultiAttrSet(A_zimbraACE);
        Set<ZxPair<String,String>> added = new HashSet<ZxPair<String,String>>();
        for (String attribute : attributeSet) {
            try {
                ZxZimbraACE ace = new ZxZimbraACE(attribute);
                Account grantee = prov.getAccountById(ace.getGranteeId());
                if (grantee == null)
                    continue;
                // The grantee and domain pair guards against a second row when several entries
                // name the same grantee on this domain. The pair is only recorded once a row has
                // been added, so a grantee's other rights do not block its later domain-admin
                // entry.
                ZxPair<String, String> pair = new ZxPair<String, String>(grantee.getId(), domain.getId());
                if( added.contains( pair ) )
                    continue;
                if (grantee.isIsDelegatedAdminAccount() && ace.getRightName().equalsIgnoreCase(RT_domainAdminRights)) {
                    // The login-as and features-tab flags are read from the same ACE set through
                    // hasRight, so an explicit deny entry turns the flag off even when a grant is
                    // present.
                    boolean canViewMail = hasRight(attributeSet, grantee, RT_adminLoginAs);
                    boolean canEditFeaturesTab = hasRight(attributeSet, grantee, RT_domainAdminConsoleAccountsFeaturesTabRights);
                    Long adminQuota = grantee.getDomainAdminMaxMailQuota();
                    infoList.add(new ZxDomainAdminPrivilege(grantee, domain, canViewMail, adminQuota, canEditFeaturesTab));
                    added.add(pair);
                }
            }
            catch (ZxError e)
            {
            }
        }

        return new ZxDelegationSettings(infoList);
    }

    /**
     * Grants the list and get zimlet rights to every account that currently holds a delegation
     * row, on the zimlet looked up by its fixed name. It returns a pair of success and message,
     * and the message is empty on success.
     */
    public static ZxPair<Boolean, String> setDelegatedAdminJalreTiaZimletRights(Provisioning provisioning) {
        Zimlet jalretiaZimlet;
        try {
            jalretiaZimlet = provisioning.getZimlet("com_jalretia_jalretia");
        } catch (ZimbraException e) {
            return new ZxPair<Boolean, String>(false, "Cannot find zimlet");
        }

        ZxDelegationSettings delegationSettings;
        try {
            delegationSettings = getDelegatedAdminInfo(provisioning);
        } catch (ZimbraException e) {
            return new ZxPair<Boolean, String>(false, "Cannot retrieve delegated admin list");
        }


        // Admin IDs are deduplicated first, so an admin of several domains contributes only two
        // entries.
        Set<String> delegatedAdminsIds = new HashSet<String>();
        for (ZxDomainAdminPrivilege row : delegationSettings.settingList)
            delegatedAdminsIds.add(row.admin.getId());


        Map<String, Object> attrs = new HashMap<String, Object>();
        Set<Object> attrList = new HashSet<Object>();
        for (String adminId : delegatedAdminsIds) {
            try {
                attrList.add(new ZxZimbraACE(adminId, "usr", RT_listZimlet).buildACEString());
                attrList.add(new ZxZimbraACE(adminId, "usr", RT_getZimlet).buildACEString());
            } catch (ZxError e) {
            }
        }
        // The attribute is written with only the entries built here, so accounts that no longer
        // have a delegation row are not carried over from the zimlet's earlier value.
        attrs.put(A_zimbraACE, attrList);
        try {
            provisioning.modifyAttrs(jalretiaZimlet, attrs);
        } catch (ZimbraException e) {
            return new ZxPair<Boolean, String>(false, "Cannot fix rights for the administrative zimlet (LDAP error)");
        } catch (Exception e) {
            return new ZxPair<Boolean, String>(false, "Cannot fix rights for the administrative zimlet. Maybe it is not installed?");
        }

        return new ZxPair<Boolean, String>(true, "");

    }

    /**
     * True when at least one account in the domain has the given COS. A provisioning error also
     * yields false, so false does not prove the COS is unused.
     */
    public static boolean hasUsers(Provisioning provisioning, Domain domain, Cos cos) {
        String cosID = cos.getId();
        try {
            List accountList = provisioning.getAllAccounts(domain);
            for (Object o : accountList) {
                // Entries that are not Account instances are skipped, because the list is raw.
                if (!(o instanceof Account))
                    continue;
                Account account = (Account) o;
                if (account.getCOS().getId().equals(cosID))
                    return true;
            }
            return false;
        }
        catch (ZimbraException e)
        {
            return false;
        }
    }

    /**
     * Applies a full delegation change in a fixed order. First it strips the rights of removed
     * rows and demotes admins left with no domain. Then it clears delegated admins absent from the
     * new settings and writes each new row. Last come the COS rights per domain, the default views
     * per admin, and the zimlet rights, which are rebuilt from the state just written. Most step
     * failures are appended to errors. ZxError from adding the new rows propagates.
     */
    public static void setDelegationSettings( Provisioning provisioning, List<String> errors, ZxDelegationSettings toBeRemovedSettings, ZxDelegationSettings newDelegationSettings)
                                                throws ZxError, ZimbraException {
        Set<String> domainIds = new HashSet<String>();
//      remove ACLs from users on all domains
        for (ZxDomainAdminPrivilege row : toBeRemovedSettings.settingList) {
            // The key joins the admin ID and the domain ID, so each admin and domain pair is
            // stripped once even when it appears in several rows.
            String did = row.admin.getId() + ":" + row.domain.getId();
            if( domainIds.contains(did) )
                continue;
            domainIds.add(did);
            removeAcesFromDomain(provisioning, row.domain, row.admin);
            removeSavedSearchesRights(provisioning, row.domain, row.admin);
        }
//      delete rights and flags from users
        Set<String> accountIds = new HashSet<String>();
        for (ZxDomainAdminPrivilege row : toBeRemovedSettings.settingList) {
            String aid = row.admin.getId();
            if( accountIds.contains( aid ) )
                continue;
            accountIds.add( aid );
            // This runs after the removals above, so it reads the updated ACEs. An admin who still
            // holds domain-admin rights elsewhere keeps the flag, quota and views, and so does a
            // full admin, because isUserDomainAdmin accepts them for any domain.
            if( !hasDomainAdminPrivileges(provisioning, row.admin) ) {
                removeAllAdminUIViews(provisioning, row.admin);
                removeDelegationFlag(provisioning, errors, row.admin);
                removeAdminQuotaSetting(provisioning, errors, row.admin);
            }
        }

        // Runs before the new rows are written. It only clears accounts whose IDs do not appear in
        // the new settings.
        removeNonJalretiaAdminSettings(provisioning, errors, newDelegationSettings);

        addDelegationSettings(provisioning, errors, newDelegationSettings);

        //  set rights
        domainIds = new HashSet<String>();
        //  add rights to domains
        for (ZxDomainAdminPrivilege row : newDelegationSettings.settingList) {
            // COS rights are added once per distinct domain in the new settings.
            String did = row.domain.getId();
            if (!domainIds.contains(did)) {
                domainIds.add(did);
                ZxAdminCosUtils.addCosRightsOnDomain(provisioning, row.domain);
            }
        }

        accountIds = new HashSet<String>();
        //  add rights to users
        for (ZxDomainAdminPrivilege row : newDelegationSettings.settingList) {
            String aid = row.admin.getId();
            if (!accountIds.contains(aid)) {
                accountIds.add(aid);

                if( !addDefaultViewsToUser(provisioning, row.admin) )
                    errors.add( "Error in setting admin views for " + row.admin.getName() );
            }
        }
        //  set admin zimlet rights
        ZxPair<Boolean, String> result = setDelegatedAdminJalreTiaZimletRights(provisioning);
        if (!result.first())
            errors.add("Error in setting administrative zimlet rights for delegated admins.");
    }

    /**
     * Removes both the grant and the deny forms of the set and view saved-search rights for the
     * admin, then writes the domain's ACE set back. Any failure, including a ZxError while
     * building an entry, is logged and swallowed.
     */
    private static void removeSavedSearchesRights(Provisioning provisioning, Domain domain, Account admin) {
        try {
            Map<String, Object> attrs = new HashMap<String, Object>();
            Set<String> newAttributes = domain.getMultiAttrSet(A_zimbraACE);
            newAttributes.remove(new ZxZimbraACE(admin.getId(), "usr", RT_setAdminSavedSearch).buildACEString());
            newAttributes.remove(new ZxZimbraACE(admin.getId(), "usr", RT_setAdminSavedSearch, "-").buildACEString());
            newAttributes.remove(new ZxZimbraACE(admin.getId(), "usr", RT_viewAdminSavedSearch).buildACEString());
            newAttributes.remove(new ZxZimbraACE(admin.getId(), "usr", RT_viewAdminSavedSearch, "-").buildACEString());
            Object[] newAttrArray = new Object[newAttributes.size()];
            newAttrArray = newAttributes.toArray(newAttrArray);
            attrs.put(A_zimbraACE, newAttrArray);
            provisioning.modifyAttrs(domain, attrs);
        } catch (Exception e) {
            ZELog.admin.err( "Error in removing saved searches rights to account " + admin.getName() );
        }
    }

    /**
     * Returns the IDs of the domains that the delegated account administers, or an empty mutable
     * set for a non-delegated account. An account that is also a full admin gets every domain's
     * ID, because isUserDomainAdmin accepts it for all domains.
     */
    public static Set<String> getAdministeredDomainIds(Provisioning provisioning, Account delegated) {
        Set<String> domainIds = new HashSet<String>();
        if( !delegated.isIsDelegatedAdminAccount() )
            return domainIds;
        List<Domain> domainList = provisioning.getAllDomains();
        ZxDelegationSettings delegationSettings = getDelegatedAdminInfo(provisioning);
        for (Domain domain : domainList) {
            if( isUserDomainAdmin(delegated, domain, delegationSettings) ) {
                domainIds.add(domain.getId());
            }
        }
        return domainIds;
    }

    /**
     * Returns the same domains as getAdministeredDomainIds, but as Domain objects sorted by ID
     * string. For a non-delegated account the list is the immutable Collections.emptyList, so
     * callers must not add to it.
     */
    public static List<Domain> getAdministeredDomains(Provisioning provisioning, Account delegated) throws ZimbraException, ZxError {
        List<Domain> administeredDomains = new ArrayList<Domain>();
        if( !delegated.isIsDelegatedAdminAccount() )
            return Collections.emptyList();
        List<Domain> allDomains = provisioning.getAllDomains();
        ZxDelegationSettings delegationSettings = getDelegatedAdminInfo(provisioning);
        for (Domain domain : allDomains) {
            if( isUserDomainAdmin(delegated, domain, delegationSettings) ) {
                administeredDomains.add(domain);
            }
        }
        Collections.sort(administeredDomains,
                new Comparator<Domain>() {
                    public int compare(Domain o1, Domain o2) {
                        return o1.getId().compareTo(o2.getId());
                    }
                }
        );
        return administeredDomains;
    }

    /**
     * A right counts only when a grant entry exists and no deny entry does. The grant entry may be
     * written with an explicit '+' or with no sign. For example, a set holding both the unsigned
     * grant and the '-' form gives false. A null set gives false.
     */
    public static boolean hasRight(Set<String> attributeSet, Account grantee, String right) throws ZxError {
        if( attributeSet == null )
            return false;
        ZxZimbraACE positiveRight = new ZxZimbraACE(grantee.getId(),"usr",right,"+");
        ZxZimbraACE positiveRight2 = new ZxZimbraACE(grantee.getId(),"usr",right);
        ZxZimbraACE negativeRight = new ZxZimbraACE(grantee.getId(),"usr",right,"-");

        return (attributeSet.contains(positiveRight.buildACEString()) || attributeSet.contains(positiveRight2.buildACEString()) )
                && !attributeSet.contains(negativeRight.buildACEString());

    }

    /**
     * Demotes each delegated admin account whose ID is absent from the given settings by clearing
     * its views, delegation flag and admin quota.
     */
    private static void removeNonJalretiaAdminSettings(Provisioning provisioning, List<String> errors, ZxDelegationSettings delegationSettings) {
        List<Account> entryList = new ArrayList<Account>();
        try
        {
            entryList = provisioning.getAllDelegatedAdminAccounts();
        }
        catch (Exception e)
        {
            ZELog.admin.warn("Exception in delegation settings cleanup: " + Utils.exceptionToString(e) );
        }
        try {
            Set<String> jalretiaDelegatedIds = new HashSet<String>();
            for (ZxDomainAdminPrivilege row : delegationSettings.settingList) {
                jalretiaDelegatedIds.add(row.admin.getId());
            }

            for (Account entry : entryList) {
                if( !jalretiaDelegatedIds.contains(entry.getId()) ) {
                    removeAllAdminUIViews(provisioning, entry);
                    removeDelegationFlag(provisioning, errors, entry);
                    removeAdminQuotaSetting(provisioning, errors, entry);
                }
            }
        }
        catch (Exception e)
        {
            ZELog.admin.warn("Exception in delegation settings cleanup: " + Utils.exceptionToString(e) );
        }
    }

    /**
     * For each row, first removes the admin's saved-search rights on the domain found by the
     * admin's own domain name, then writes that row's rights on the row's domain.
     */
    private static void addDelegationSettings(Provisioning provisioning, List<String> errors, ZxDelegationSettings delegationSettings) throws ZxError {
        for (ZxDomainAdminPrivilege row : delegationSettings.settingList) {
            removeSavedSearchesRights(provisioning, provisioning.getDomainByName(row.admin.getDomainName()), row.admin);
            addDelegationSettings(provisioning, errors, row);
        }
    }

    /**
     * Writes one row in separate steps: the account's quota and delegated flag, then the ACE
     * entries for configure quota, login-as, the features tab, the DL shares tab on servers before
     * version 8, the domain-admin right and the saved searches. Each step re-reads the domain's
     * ACE set before writing it back. A failing step adds a message to errors and the later steps
     * still run.
     */
    private static void addDelegationSettings(Provisioning provisioning, List<String> errors, ZxDomainAdminPrivilege zxDomainAdminPrivilege) throws ZxError {
        Account account = zxDomainAdminPrivilege.admin;
        Long quota = zxDomainAdminPrivilege.adminQuota;
        Boolean viewMail = zxDomainAdminPrivilege.viewMail;
        Boolean editFeatures = zxDomainAdminPrivilege.canEditFeatureTab;
        Domain domain = zxDomainAdminPrivilege.domain;

        //  set admin quota
        Map<String, Object> attrs = new HashMap<String, Object>();
        // The quota is unboxed, so adminQuota must not be null. For example, -1 clears the
        // attribute, while 0 stores "0" and also grants configureQuota below.
        if (quota >= 0)
            attrs.put(A_zimbraDomainAdminMaxMailQuota, quota.toString());
        else
            attrs.put(A_zimbraDomainAdminMaxMailQuota, null);
        // The delegated flag is set in the same write as the quota, so a failure here leaves both
        // unset and reports it only as a quota error.
        attrs.put(A_zimbraIsDelegatedAdminAccount, "TRUE");
        try {
            provisioning.modifyAttrs(account, attrs);
        } catch (ZimbraException e) {
            errors.add("Error in setting admin quota for " + account.getName());
        }

        //  set right for admin quota setting
        attrs = new HashMap<String, Object>();
        Set<String> newAttributes = domain.getMultiAttrSet(A_zimbraACE);
        if (quota >= 0)
            newAttributes.add(new ZxZimbraACE(account.getId(), "usr", "configureQuota").buildACEString());
        else
            newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", "configureQuota").buildACEString());

        Object[] newAttrArray = new Object[newAttributes.size()];
        newAttrArray = newAttributes.toArray(newAttrArray);
        attrs.put(A_zimbraACE, newAttrArray);
        try {
            provisioning.modifyAttrs(domain, attrs);
        } catch (ZimbraException e) {
            errors.add("Error in setting configure quota right for " + account.getName() + " on domain " + domain.getName());
        }

        //  set mail view right
        attrs = new HashMap<String, Object>();
        newAttributes = domain.getMultiAttrSet(A_zimbraACE);
        // When mail viewing is off, a deny entry is added besides removing the grant, and hasRight
        // then reports false for login-as. viewMail is unboxed, so it must not be null.
        if (viewMail) {
            newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RT_adminLoginAs).buildACEString());
            newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RT_adminLoginAs, "-").buildACEString());
        } else {
            newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RT_adminLoginAs).buildACEString());
            newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RT_adminLoginAs, "-").buildACEString());
        }
        newAttrArray = new Object[newAttributes.size()];
        newAttrArray = newAttributes.toArray(newAttrArray);
        attrs.put(A_zimbraACE, newAttrArray);
        try {
            provisioning.modifyAttrs(domain, attrs);
        } catch (ZimbraException e) {
            errors.add("Error in setting view mail right for " + account.getName());
        }

        //  set edit features right
        attrs = new HashMap<String, Object>();
        newAttributes = domain.getMultiAttrSet(A_zimbraACE);
        // Mirrors the mail-view step for the features tab: it adds one of the grant or deny forms
        // and removes the other. editFeatures must not be null.
        if (editFeatures) {
            newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RT_domainAdminConsoleAccountsFeaturesTabRights).buildACEString());
            newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RT_domainAdminConsoleAccountsFeaturesTabRights, "-").buildACEString());
        } else {
            newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RT_domainAdminConsoleAccountsFeaturesTabRights).buildACEString());
            newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RT_domainAdminConsoleAccountsFeaturesTabRights, "-").buildACEString());
        }
        newAttrArray = new Object[newAttributes.size()];
        newAttrArray = newAttributes.toArray(newAttrArray);
        attrs.put(A_zimbraACE, newAttrArray);
        try {
            provisioning.modifyAttrs(domain, attrs);
        } catch (ZimbraException e) {
            errors.add("Error in setting edit features right for " + account.getName());
        }

        if (!ZimbraVersion.current.isAtLeast(8)) {
                //  set DL shares tab right for Zimbra versions before 8
                attrs = new HashMap<String, Object>();
                newAttributes = domain.getMultiAttrSet(A_zimbraACE);
                // Only a grant is ever added here. Nothing in this method removes the DL shares
                // entry.
                newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RT_domainAdminConsoleDLSharesTabRights).buildACEString());

                newAttrArray = new Object[newAttributes.size()];
                newAttrArray = newAttributes.toArray(newAttrArray);
                attrs.put(A_zimbraACE, newAttrArray);

                try {
                    provisioning.modifyAttrs(domain, attrs);
                } catch (ZimbraException e) {
                    ZELog.admin.err( Utils.exceptionToString(e) );
                    errors.add("Error in setting DL rights for " + account.getName() + " on domain " + domain.getName());
                }
        }

        //  set delegation right
        attrs = new HashMap<String, Object>();
        newAttributes = domain.getMultiAttrSet(A_zimbraACE);
        // This is the entry that getDelegatedAdminInfoForDomain looks for, so writing it is what
        // makes the account appear as a delegated admin of this domain.
        newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RT_domainAdminRights).buildACEString());

        newAttrArray = new Object[newAttributes.size()];
        newAttrArray = newAttributes.toArray(newAttrArray);
        attrs.put(A_zimbraACE, newAttrArray);
        try {
            provisioning.modifyAttrs(domain, attrs);
        } catch (ZimbraException e) {
            errors.add("Error in setting delegation rights for " + account.getName());
        }

        //  set saved searches rights
        try {
            attrs = new HashMap<String, Object>();
            newAttributes = domain.getMultiAttrSet(A_zimbraACE);
            // Restores both saved-search grants and clears their deny forms, undoing the removal
            // done before this row was written.
            newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RT_setAdminSavedSearch).buildACEString());
            newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RT_setAdminSavedSearch, "-").buildACEString());
            newAttributes.add(new ZxZimbraACE(account.getId(), "usr", RT_viewAdminSavedSearch).buildACEString());
            newAttributes.remove(new ZxZimbraACE(account.getId(), "usr", RT_viewAdminSavedSearch, "-").buildACEString());
            newAttrArray = new Object[newAttributes.size()];
            newAttrArray = newAttributes.toArray(newAttrArray);
            attrs.put(A_zimbraACE, newAttrArray);

            provisioning.modifyAttrs(domain, attrs);
        } catch (ZimbraException e) {
            errors.add("Error in setting edit features and saved searches rights for " + account.getName());
        }
    }

    /**
     * Clears the account's domain-admin quota attribute. With a null errors list, a failure goes
     * unreported.
     */
    public static void removeAdminQuotaSetting(Provisioning provisioning, List<String> errors, Account account) {
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put(A_zimbraDomainAdminMaxMailQuota, null);
        try {
            provisioning.modifyAttrs(account, attrs);
        } catch (ZimbraException e) {
            if( errors != null )
                errors.add("Error in setting admin quota for " + account.getName());
        }
    }

    /**
     * Clears the delegated-admin flag on the account. A null errors list suppresses the failure
     * message.
     */
    public static void removeDelegationFlag(Provisioning provisioning, List<String> errors, Account account) {
        try
        {
            Map<String, Object> attrs = new HashMap<String, Object>();
            attrs.put(A_zimbraIsDelegatedAdminAccount, null);
            provisioning.modifyAttrs(account, attrs);
        }
        catch (ZimbraException e)
        {
            if( errors != null )
                errors.add("Error in removing admin views for " + account.getName());
        }
    }

}
