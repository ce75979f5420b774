/*
 * Recomputes the derived figures of a ZxAdminActivityReport in place. updateData refreshes each
 * domain's quota figures from the saved quota file; if that file cannot be read, it computes them
 * live for the current or previous month and otherwise marks them as missing.
 * filterReportForDelegatedAdmin instead removes the domains and admins the requester does not
 * administer. Both then call updateAdminAndGlobalData and updateTotAccountNumberData, in that
 * order, so the global totals cover only the entries left in the report.
 */
package com.jalretia.admin.report;

import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.ZxDelegationSettings;
import com.jalretia.admin.quotausage.DomainData;
import com.jalretia.admin.quotausage.QuotaUsageData;
import com.jalretia.admin.quotausage.QuotaUsageDataHandler;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.MissingReadPermissions;
import com.jalretia.lib.vfs.MissingWritePermissions;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.DateUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * Holds no state of its own; every change is made to the report passed in.
 */
public class AdminReportUpdater {
    /**
     * A global admin requester keeps the full report and only gets the totals recomputed. Any
     * other requester gets the report flagged as filtered, loses the global first and last action
     * timestamps, and is shown only domains and admins it administers.
     */
    public void filterReportForDelegatedAdmin(ZxAdminActivityReport report, ZxDelegationSettings delegationSettings, Account delegatedRequester, Provisioning provisioning) {
        if (delegatedRequester.isIsAdminAccount()) {
            updateAdminAndGlobalData(report);
            updateTotAccountNumberData(report);
            return;
        }

        report.isFilteredForDelegated = true;

        report.mFirstActionTimestamp = null;
        report.mLastActionTimestamp = null;

        // Removals are gathered first and applied after both loops, because removing from a map
        // while iterating its keySet throws ConcurrentModificationException with fail-fast
        // iterators such as HashMap's.
        Set<String> domainsToRemove = new HashSet<String>();
        Set<String> adminsToRemove  = new HashSet<String>();

        for (String domain : report.mDomainActivity.keySet()) {
            if (!ZxAdminUtils.isUserDomainAdmin(delegatedRequester, domain, delegationSettings)) {
                domainsToRemove.add(domain);
            }
        }

        for (String admin : report.mAdminActivity.keySet()) {
            Account adminAccount = ZEUtils.getAccountByNameOrId(provisioning, admin);

            // Admins that cannot be resolved, and global admins, are always dropped, so a
            // delegated requester never sees global admin activity.
            if (adminAccount == null || adminAccount.isIsAdminAccount()) {
                adminsToRemove.add(admin);
                continue;
            }

            // A resolved non-global admin is kept only if the requester administers that admin's
            // own domain.
            if (!ZxAdminUtils.isUserDomainAdmin(delegatedRequester, adminAccount.getDomainName(), delegationSettings)) {
                adminsToRemove.add(admin);
            }
        }

        for (String x : domainsToRemove) {
            report.mDomainActivity.remove(x);
        }

        for (String x : adminsToRemove) {
            report.mAdminActivity.remove(x);
        }

        updateAdminAndGlobalData(report);
        updateTotAccountNumberData(report);
    }

    /**
     * computeDomainData is true when reportMonth is the current month or the one before it. A
     * report for last month qualifies; one for two months back does not.
     */
    public void updateData(ZxAdminActivityReport report, Date reportMonth, QuotaUsageDataHandler quotaUsageDataHandler, ConfigAccessor configAccessor) {
        Date now = new Date();
        boolean computeDomainData = DateUtils.sameMonth(now, reportMonth)
                || DateUtils.sameMonth(DateUtils.previousMonth(now), reportMonth);

        QuotaUsageData quotaUsageData;
        // Each of the four read failures is logged as a warning and turned into null, so an
        // unreadable file falls through to the branches below instead of aborting the update.
        try {
            quotaUsageData = quotaUsageDataHandler.readLastUserQuotaUsageAndDomainDataFromFile();
        } catch (IOException e) {
            ZELog.admin.warn("Unable to read domain and quota usage data: " + e.getMessage());
            quotaUsageData = null;
        } catch (MissingWritePermissions missingWritePermissions) {
            ZELog.admin.warn("Unable to read domain and quota usage data: " + missingWritePermissions.getMessage());
            quotaUsageData = null;
        } catch (MissingReadPermissions missingReadPermissions) {
            ZELog.admin.warn("Unable to read domain and quota usage data: " + missingReadPermissions.getMessage());
            quotaUsageData = null;
        } catch (VfsError vfsError) {
            ZELog.admin.warn("Unable to read domain and quota usage data: " + vfsError.getMessage());
            quotaUsageData = null;
        }

        // Saved file data takes priority for any month. Live computation is tried only for recent
        // months; otherwise every domain is updated with no data.
        if (quotaUsageData != null) {
            updateWithReadData(report, quotaUsageData);
        } else if (computeDomainData) {
            computeAndUpdate(report, quotaUsageDataHandler, configAccessor);
        } else {
            updateWithNoData(report);
        }

        // These run whichever branch was taken above, so the global figures are always recomputed.
        updateAdminAndGlobalData(report);
        updateTotAccountNumberData(report);
    }

    /**
     * Resets every global figure before summing, so calling this again, as
     * filterReportForDelegatedAdmin does after updateData, does not double-count. System is
     * excluded from all global figures.
     */
    private void updateAdminAndGlobalData(ZxAdminActivityReport report) {
        report.mMostActiveAdmin = null;
        report.mMostActiveAdminActionCount = 0L;
        report.mLastLoginTimestamp = 0L;
        report.mLastLoginByAccount = null;

        report.mTotCreatedAccounts = 0L;
        report.mTotDeletedAccounts = 0L;
        report.mTotCreatedDomains = 0L;
        report.mTotDeletedDomains = 0L;
        report.mTotCreatedDistributionLists = 0L;
        report.mTotDeletedDistributionLists = 0L;

        report.mMostActiveClientIPActionCount = 0L;
        report.mMostActiveClientIP = null;

        Set<String> keySet = report.mAdminActivity.keySet();
        // Sums each client address's action count across all admins. If admin A made 3 actions
        // from client X and admin B made 4 from X, X gets 7.
        Map<String, Long> clientActionCount = new HashMap<String, Long>();

        for (String adminName : keySet) {
            ZxAdminActivityStats act = report.mAdminActivity.get(adminName);

            // Called on every entry, System included, before the System skip below.
            act.updateData();

            if (adminName.equalsIgnoreCase("System")) {
                continue;
            }

            for (String client : act.mAdminClientActivity.keySet()) {
                ZxAdminActivityStats.ZxAdminClientActivityStats clientStats = act.mAdminClientActivity.get(client);
                Long currentClientActionCount = clientActionCount.get(client);

                if (currentClientActionCount == null) {
                    currentClientActionCount = 0L;
                }

                currentClientActionCount += clientStats.mActionCount;
                clientActionCount.put(client, currentClientActionCount);
            }

            updateLastLoginInfo(report, act, adminName);
            updateMostActiveAdminInfo(report, act, adminName);

            report.mTotCreatedAccounts += act.getTotCreatedAccounts();
            report.mTotDeletedAccounts += act.getTotDeletedAccounts();
            report.mTotCreatedDomains += act.getTotCreatedDomains();
            report.mTotDeletedDomains += act.getTotDeletedDomains();
            report.mTotCreatedDistributionLists += act.getTotCreatedDistributionLists();
            report.mTotDeletedDistributionLists += act.getTotDeletedDistributionLists();
        }

        // Uses a strict greater-than comparison, so a tie keeps whichever client HashMap iteration
        // reached first, and a client with zero actions is never chosen.
        for (String client : clientActionCount.keySet()) {
            Long count = clientActionCount.get(client);

            if (count > report.mMostActiveClientIPActionCount) {
                report.mMostActiveClientIPActionCount = count;
                report.mMostActiveClientIP = client;
            }
        }
    }

    /**
     * Per-user quota usage is computed once across all servers and then reused for each domain. A
     * ZimbraException for one domain skips only that domain and leaves its stats untouched. A
     * failure while computing the list skips every domain. Both are swallowed silently.
     */
    private void computeAndUpdate(ZxAdminActivityReport report,
                                  QuotaUsageDataHandler quotaUsageDataHandler,
                                  ConfigAccessor configAccessor)
    {
        try {
            List<UserQuotaUsage> quotaUsageList = quotaUsageDataHandler.computeUserQuotaUsage(
                    configAccessor.getServerList()
            );
            for (String domainName : report.mDomainActivity.keySet()) {
                ZxDomainActivityStats act = report.mDomainActivity.get(domainName);

                try {
                    DomainData domainData = quotaUsageDataHandler.computeDomainData(
                            domainName,
                            quotaUsageList
                    );
                    act.updateData(quotaUsageList, domainData);
                } catch (ZimbraException ignored) { }
            }
        } catch (ZimbraException ignored) { }
    }

    /**
     * The first loop updates every domain already in the report with the file's data for that
     * domain name. The second adds a new stats object for each domain that appears only in the
     * file. Domains present in both are updated twice with the same arguments.
     */
    private void updateWithReadData(ZxAdminActivityReport report, QuotaUsageData quotaUsageData) {
        for (String domainName : report.mDomainActivity.keySet()) {
            ZxDomainActivityStats act = report.mDomainActivity.get(domainName);
            act.updateData(quotaUsageData.quotaUsageList, quotaUsageData.domainData.get(domainName));
        }

        for (String domainName : quotaUsageData.domainData.keySet()) {
            ZxDomainActivityStats act;

            if (report.mDomainActivity.containsKey(domainName)) {
                act = report.mDomainActivity.get(domainName);
            } else {
                act = new ZxDomainActivityStats();
                report.mDomainActivity.put(domainName, act);
            }

            act.updateData(quotaUsageData.quotaUsageList, quotaUsageData.domainData.get(domainName));
        }
    }

    /**
     * Passes null usage and null domain data to every domain, which the formatter's "Not
     * available" path then depends on.
     */
    private void updateWithNoData(ZxAdminActivityReport report) {
        for (String domainName : report.mDomainActivity.keySet()) {
            ZxDomainActivityStats act = report.mDomainActivity.get(domainName);
            act.updateData(null, null);
        }
    }

    /**
     * Only domains whose domainDataAvailable() is true contribute to the sum. The result is set to
     * 0 first, so it is never null after this call.
     */
    private void updateTotAccountNumberData(ZxAdminActivityReport report) {
        report.mTotAccountNumber = 0L;
        for (ZxDomainActivityStats domainActivityStats : report.mDomainActivity.values()) {
            if (!domainActivityStats.domainDataAvailable()) {
                continue;
            }
            report.mTotAccountNumber += domainActivityStats.getTotAccountsOnDomain();
        }
    }

    /**
     * Uses a strict greater-than comparison: among tied admins the first reached in keySet order
     * wins, and an admin with zero actions is never chosen.
     */
    private void updateMostActiveAdminInfo(ZxAdminActivityReport report, ZxAdminActivityStats act, String adminName) {
        Long actionCount = act.getActionCount();

        if (actionCount > report.mMostActiveAdminActionCount) {
            report.mMostActiveAdminActionCount = actionCount;
            report.mMostActiveAdmin = adminName;
        }
    }

    /**
     * A null timestamp is skipped. The latest login wins, and an equal timestamp keeps the admin
     * reached first.
     */
    private void updateLastLoginInfo(ZxAdminActivityReport report, ZxAdminActivityStats act, String adminName) {
        Long lastLoginTimestamp = act.getLastLoginTimestamp();

        if (lastLoginTimestamp != null && lastLoginTimestamp > report.mLastLoginTimestamp) {
            report.mLastLoginTimestamp = lastLoginTimestamp;
            report.mLastLoginByAccount = adminName;
        }
    }
}
