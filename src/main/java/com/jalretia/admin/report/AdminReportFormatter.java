/*
 * Renders a ZxAdminActivityReport as plain text in three sections: global figures, one block per
 * domain and one block per admin. It only reads the report, through its fields and getters, so the
 * text reflects whatever AdminReportUpdater last computed into it. Domain and admin blocks are
 * printed in sorted name order. Most zero counters and null values are left out rather than
 * printed as zero. The "System" admin entry gets no block of its own; its successful login count
 * becomes a closing line, which is printed only when the report was not filtered for a delegated
 * admin.
 */
package com.jalretia.admin.report;

import com.jalretia.utils.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AdminReportFormatter {
    /**
     * Held by reference, so every buildReportText call reads the report's state at that moment,
     * including changes made after construction.
     */
    private final ZxAdminActivityReport mReport;

    public AdminReportFormatter(ZxAdminActivityReport report) {
        mReport = report;
    }

    /**
     * Builds the whole text in one StringBuilder. The DateFormat created here is used only for the
     * global timestamps; the domain and admin blocks create a fresh one for each timestamp they
     * print.
     */
    public String buildReportText() {
        DateFormat df = DateUtils.createDateFormat();

        StringBuilder reportBuilder = new StringBuilder();

        reportBuilder.append("** GLOBAL REPORT **\n\n");

        // Null means unset. filterReportForDelegatedAdmin nulls both action timestamps for
        // non-admin requesters, so these two lines disappear from delegated reports.
        if (mReport.mFirstActionTimestamp != null) {
            reportBuilder.append("First logged action: ").append(df.format(new Date(mReport.mFirstActionTimestamp))).append("\n");
        }

        if (mReport.mLastActionTimestamp != null) {
            reportBuilder.append("Last logged action: ").append(df.format(new Date(mReport.mLastActionTimestamp))).append("\n");
        }

        // Only the account name is tested before mLastLoginTimestamp is formatted.
        // updateLastLoginInfo always sets the two together, and the reset sets the account to
        // null, so a non-null account comes with a real timestamp.
        if (mReport.mLastLoginByAccount != null) {
            reportBuilder.append("Last admin login by: ").append(mReport.mLastLoginByAccount);
            reportBuilder.append(" at ").append(df.format(new Date(mReport.mLastLoginTimestamp))).append("\n");
        } else {
            reportBuilder.append("No admin logins in the specified month!\n");
        }

        // The name stays null when no non-System admin had more than zero actions, because the
        // updater only replaces it on a strictly greater count.
        if (mReport.mMostActiveAdmin != null) {
            reportBuilder.append("Most active admin: ").append(mReport.mMostActiveAdmin);
            reportBuilder.append(" with ").append(mReport.mMostActiveAdminActionCount).append(" actions\n");
        } else {
            reportBuilder.append("No admin activity in the specified month!\n");
        }

        // Null when no client address summed to more than zero actions, so the line is simply
        // omitted.
        if (mReport.mMostActiveClientIP != null) {
            reportBuilder.append("Most used address: ").append(mReport.mMostActiveClientIP).append(" with ").append(mReport.mMostActiveClientIPActionCount).append(" actions\n");
        }

        // Tested for null, not zero: updateTotAccountNumberData always assigns a number, so a
        // total of 0 still prints.
        if (mReport.mTotAccountNumber != null) {
            reportBuilder.append("Total accounts: ").append(mReport.mTotAccountNumber).append("\n");
        }

        // Unlike the account total, these six creation and deletion totals are omitted when they
        // are zero.
        if (mReport.mTotCreatedAccounts != 0) {
            reportBuilder.append("Total created accounts: ").append(mReport.mTotCreatedAccounts).append("\n");
        }

        if (mReport.mTotDeletedAccounts != 0) {
            reportBuilder.append("Total deleted accounts: ").append(mReport.mTotDeletedAccounts).append("\n");
        }

        if (mReport.mTotCreatedDomains != 0) {
            reportBuilder.append("Total created domains: ").append(mReport.mTotCreatedDomains).append("\n");
        }

        if (mReport.mTotDeletedDomains != 0) {
            reportBuilder.append("Total deleted domains: ").append(mReport.mTotDeletedDomains).append("\n");
        }

        if (mReport.mTotCreatedDistributionLists != 0) {
            reportBuilder.append("Total created distribution lists: ").append(mReport.mTotCreatedDistributionLists).append("\n");
        }

        if (mReport.mTotDeletedDistributionLists != 0) {
            reportBuilder.append("Total deleted distribution lists: ").append(mReport.mTotDeletedDistributionLists).append("\n");
        }

        reportBuilder.append("\n\n** DOMAIN REPORT **\n");

        // Keys are copied into a list and sorted, so output order does not depend on map iteration
        // order. Natural String order is case-sensitive, so "Zeta.com" sorts before "alpha.com".
        List<String> orderedKeySet = new ArrayList<String>();
        orderedKeySet.addAll(mReport.mDomainActivity.keySet());
        Collections.sort(orderedKeySet);

        for (String domainName : orderedKeySet) {
            ZxDomainActivityStats act = mReport.mDomainActivity.get(domainName);
            reportBuilder.append("\nDomain: ").append(domainName).append("\n");

            // A timestamp of 0 means no login was recorded for this domain.
            if (act.getLastLoginTimestamp() != 0) {
                reportBuilder.append("Last admin login at ").append(DateUtils.createDateFormat().format(new Date(act.getLastLoginTimestamp())));
                reportBuilder.append(" by ").append(act.getLastLoginByAccount()).append("\n");
            } else {
                reportBuilder.append("Last admin login: no logins in the specified month\n");
            }

            // The admin and client lines are printed only when their action counts are non-zero,
            // so a name is never shown with zero actions.
            if (act.getMostActiveAdminActionCount() != 0) {
                reportBuilder.append("Most active admin ").append(act.getMostActiveAdmin());
                reportBuilder.append(" with ").append(act.getMostActiveAdminActionCount()).append(" domain actions\n");
            }

            if (act.getMostActiveClientActionCount() != 0) {
                reportBuilder.append("Most active client ").append(act.getMostActiveClient());
                reportBuilder.append(" with ").append(act.getMostActiveClientActionCount()).append(" domain actions\n");
            }

            // True if any of the five quota figures is non-zero. It is needed because "Not
            // available" is printed only when domainDataAvailable() is false and this is also
            // false. For example, unavailable data with 12 accounts on the domain still prints the
            // real figures.
            boolean domainDataPresent =
                    act.getTotAccountsOnDomain() != 0
                            || act.getTotAccountsWithUnlimitedSpace() != 0
                            || act.getTotAvailableSpaceOnDomainLong() != 0
                            || act.getTotUsedSpaceOnDomainLong() != 0
                            || act.getTotUsedSpaceOnDomainByUnlimitedUsersLong() != 0;

            if (!act.domainDataAvailable() && !domainDataPresent) {
                reportBuilder.append("Account/max accounts: Not available\n");
                reportBuilder.append("Current Domain Size: Not available\n");
                reportBuilder.append("Maximum Domain Size: Not available\n");
                reportBuilder.append("Accounts with no quota limit: Not available\n");
                reportBuilder.append("Total size of accounts with no quota limit: Not available\n");
                reportBuilder.append("System Resources in the domain: Not available\n");
                reportBuilder.append("Calendar Resources in the domain: Not available\n");
            } else {
                // The sizes are printed through the non-Long getters, while the test above uses
                // the Long variants, so the printed form comes from those getters.
                reportBuilder.append("Account/max accounts: ").append(act.getTotAccountsOnDomain()).append("/").append(act.getMaxAccountsOnDomain()).append("\n");
                reportBuilder.append("Current Domain Size: ").append(act.getTotUsedSpaceOnDomain()).append("\n");
                reportBuilder.append("Maximum Domain Size: ").append(act.getTotAvailableSpaceOnDomain()).append("\n");
                // Inside this branch, only the unlimited-account count is skipped when it is zero;
                // the size line below always prints.
                if (act.getTotAccountsWithUnlimitedSpace() != 0) {
                    reportBuilder.append("Accounts with no quota limit: ").append(act.getTotAccountsWithUnlimitedSpace()).append("\n");
                }
                reportBuilder.append("Total size of accounts with no quota limit: ").append(act.getTotUsedSpaceOnDomainByUnlimitedUsers()).append("\n");
                reportBuilder.append("System Resources in the domain: ").append(act.getSystemResourceCount()).append("\n");
                reportBuilder.append("Calendar Resources in the domain: ").append(act.getCalendarResourceCount()).append("\n");
            }

            // The success and failure counts print even when they are zero, so every domain block
            // has them.
            reportBuilder.append("Successful domain actions: ").append(act.getSuccessfulActions()).append("\n");
            reportBuilder.append("Unsuccessful domain actions: ").append(act.getUnsuccessfulActions()).append("\n");

            if (act.getTotCreatedAccounts() != 0) {
                reportBuilder.append("Accounts created: ").append(act.getTotCreatedAccounts()).append("\n");
            }

            if (act.getTotDeletedAccounts() != 0) {
                reportBuilder.append("Accounts deleted: ").append(act.getTotDeletedAccounts()).append("\n");
            }

            if (act.getTotRenamedAccounts() != 0) {
                reportBuilder.append("Accounts renamed: ").append(act.getTotRenamedAccounts()).append("\n");
            }

            if (act.getTotCreatedDistributionLists() != 0) {
                reportBuilder.append("Distribution Lists created: ").append(act.getTotCreatedDistributionLists()).append("\n");
            }

            if (act.getTotDeletedDistributionLists() != 0) {
                reportBuilder.append("Distribution Lists deleted: ").append(act.getTotDeletedDistributionLists()).append("\n");
            }

            if (act.getTotRenamedDistributionLists() != 0) {
                reportBuilder.append("Distribution Lists renamed: ").append(act.getTotRenamedDistributionLists()).append("\n");
            }
        }

        reportBuilder.append("\n\n** ADMIN REPORT **\n");

        // Stays 0 when there is no System entry, so the closing line then reads 0.
        long systemLogins = 0;

        orderedKeySet = new ArrayList<String>();
        orderedKeySet.addAll(mReport.mAdminActivity.keySet());
        Collections.sort(orderedKeySet);

        for (String adminName : orderedKeySet) {
            ZxAdminActivityStats act = mReport.mAdminActivity.get(adminName);

            // The match ignores case. If several keys match, the last one in sorted order supplies
            // the count; with "SYSTEM", "System" and "system" present, "system" wins.
            if (adminName.equalsIgnoreCase("System")) {
                systemLogins = act.getTotSuccessfulLogins();
                continue;
            }

            reportBuilder.append("\nAdmin: ").append(adminName).append("\n");
            reportBuilder.append("Successful logins: ").append(act.getTotSuccessfulLogins()).append("\n");
            reportBuilder.append("Unsuccessful logins: ").append(act.getTotUnsuccessfulLogins()).append("\n");

            if (act.getDelegatedAuths() != 0) {
                reportBuilder.append("View mails: ").append(act.getDelegatedAuths()).append("\n");
            }

            // A timestamp of 0 means no login this month. When it is non-zero, the client IP of
            // that login is appended.
            if (act.getLastLoginTimestamp() != 0) {
                reportBuilder.append("Last login at ").append(DateUtils.createDateFormat().format(new Date(act.getLastLoginTimestamp())));
                reportBuilder.append(" from ").append(act.getmLastLoginByClientIP()).append("\n");
            } else {
                reportBuilder.append("Last login: no logins in the specified month\n");
            }

            // Printed for every admin, with no check that any client data exists.
            reportBuilder.append("Most used address: ").append(act.getmMostUsedClient()).append(" with ").append(act.getmMostUsedClientActionCount()).append(" actions\n");

            reportBuilder.append("Total actions: ").append(act.getActionCount()).append(" [successful = ").append(act.getTotSuccessfulActions());
            reportBuilder.append(", unsuccessful = ").append(act.getTotUnsuccessfulActions()).append("]\n");

            if (act.getTotCreatedAccounts() != 0) {
                reportBuilder.append("Accounts created: ").append(act.getTotCreatedAccounts()).append("\n");
            }

            if (act.getTotDeletedAccounts() != 0) {
                reportBuilder.append("Accounts deleted: ").append(act.getTotDeletedAccounts()).append("\n");
            }

            if (act.getTotRenamedAccounts() != 0) {
                reportBuilder.append("Accounts renamed: ").append(act.getTotRenamedAccounts()).append("\n");
            }

            if (act.getTotCreatedDomains() != 0) {
                reportBuilder.append("Domains created: ").append(act.getTotCreatedDomains()).append("\n");
            }

            if (act.getTotDeletedDomains() != 0) {
                reportBuilder.append("Domains deleted: ").append(act.getTotDeletedDomains()).append("\n");
            }

            if (act.getTotCreatedDistributionLists() != 0) {
                reportBuilder.append("Distribution Lists created: ").append(act.getTotCreatedDistributionLists()).append("\n");
            }

            if (act.getTotDeletedDistributionLists() != 0) {
                reportBuilder.append("Distribution Lists deleted: ").append(act.getTotDeletedDistributionLists()).append("\n");
            }

            if (act.getTotRenamedDistributionLists() != 0) {
                reportBuilder.append("Distribution Lists renamed: ").append(act.getTotRenamedDistributionLists()).append("\n");
            }
        }

        // isFilteredForDelegated is set by filterReportForDelegatedAdmin when the requester is not
        // a global admin, so delegated admins never see the local access count.
        if (!mReport.isFilteredForDelegated) {
            reportBuilder.append("\nLocal System Accesses: ").append(systemLogins).append("\n");
        }

        return reportBuilder.toString();
    }
}
