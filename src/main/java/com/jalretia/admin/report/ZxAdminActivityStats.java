/*
 * Collects admin actions per client IP and rolls them up into per-admin totals. registerAction
 * finds or creates a ZxAdminClientActivityStats entry for the action's client IP and bumps its
 * counters from the outcome and action name. updateData then rebuilds the outer totals, the
 * most-used client and the last login from that map. The getters return values from the last
 * updateData call, so it must run after the last registerAction before they are read. Only the
 * outer rolled-up fields carry @JsonProperty on this class; the per-client map has none.
 */
package com.jalretia.admin.report;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.admin.ZxAdminAction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ZxAdminActivityStats implements Serializable {
    /**
     * Per-client-IP counters that only registerAction increases. As a non-static inner class, each
     * instance is tied to the ZxAdminActivityStats that created it.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
            getterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE)
    public class ZxAdminClientActivityStats implements Serializable {
        @JsonProperty(value = "action_count")
        public long mActionCount = 0;
        @JsonProperty(value = "successful_actions")
        private long mSuccessfulActions = 0;
        @JsonProperty(value = "unsuccessful_actions")
        private long mUnsuccessfulActions = 0;
        @JsonProperty(value = "tot_created_accounts")
        private long mTotCreatedAccounts = 0;
        @JsonProperty(value = "tot_deleted_accounts")
        private long mTotDeletedAccounts = 0;
        /**
         * Boxed, unlike most sibling counters, so registerAction checks for null before
         * incrementing it.
         */
        @JsonProperty(value = "tot_renamed_accounts")
        private Long mTotRenamedAccounts = 0L;
        @JsonProperty(value = "tot_created_domains")
        private long mTotCreatedDomains = 0;
        @JsonProperty(value = "tot_deleted_domains")
        private long mTotDeletedDomains = 0;
        @JsonProperty(value = "tot_created_distributionlists")
        private long mTotCreatedDistributionLists = 0;
        @JsonProperty(value = "tot_deleted_distributionlists")
        private long mTotDeletedDistributionLists = 0;
        @JsonProperty(value = "tot_renamed_distributionlists")
        private Long mTotRenamedDistributionLists = 0L;
        @JsonProperty(value = "successful_logins")
        private long mSuccessfulLogins = 0;
        @JsonProperty(value = "unsuccessful_logins")
        private long mUnsuccessfulLogins = 0;
        /**
         * Holds the timestamp of the most recently registered Auth action, not the largest
         * timestamp seen.
         */
        @JsonProperty(value = "last_login_timestamp")
        private long mLastLoginTimestamp = 0;
        @JsonProperty(value = "delegated_auths")
        private long mDelegatedAuths = 0;
    }

    public Map<String, ZxAdminClientActivityStats> mAdminClientActivity = new HashMap<>();

    public void registerAction(final ZxAdminAction action) {
        // Look up the client's entry, creating and storing an empty one on first use, so each IP
        // has exactly one entry.
        ZxAdminClientActivityStats adminClientActivity = this.mAdminClientActivity.get(action.clientIP);
        if (adminClientActivity == null) {
            adminClientActivity = new ZxAdminClientActivityStats();
            this.mAdminClientActivity.put(action.clientIP, adminClientActivity);
        }
        ++adminClientActivity.mActionCount;
        if (action.mOutcome) {
            ++adminClientActivity.mSuccessfulActions;
        } else {
            ++adminClientActivity.mUnsuccessfulActions;
        }
        // mAction must be non-null, because every check below calls equalsIgnoreCase on it.
        // Matching ignores case, so "auth" and "AUTH" both count as Auth.
        final String actionName = action.mAction;
        if (actionName.equalsIgnoreCase("Auth")) {
            // Set on every Auth, failed or not, and overwritten in registration order. Registering
            // an older Auth after a newer one leaves the older timestamp.
            adminClientActivity.mLastLoginTimestamp = action.mTimeStamp;
            if (action.mOutcome) {
                ++adminClientActivity.mSuccessfulLogins;
            } else {
                ++adminClientActivity.mUnsuccessfulLogins;
            }
        }
        // Outside Auth, only successful actions feed the per-type counters. For example, a failed
        // "CreateAccount" raises only the action and unsuccessful counts.
        if (actionName.equalsIgnoreCase("DelegateAuth")) {
            if (action.mOutcome) {
                ++adminClientActivity.mDelegatedAuths;
            }
        }
        if (actionName.equalsIgnoreCase("CreateAccount")) {
            if (action.mOutcome) {
                ++adminClientActivity.mTotCreatedAccounts;
            }
        }
        if (actionName.equalsIgnoreCase("RenameAccountAlias")) {
            if (action.mOutcome) {
                // Resets a null counter to zero before incrementing, since ++ on a null Long would
                // throw.
                if (adminClientActivity.mTotRenamedAccounts == null) {
                    adminClientActivity.mTotRenamedAccounts = 0L;
                }
                ++adminClientActivity.mTotRenamedAccounts;
            }
        }
        if (actionName.equalsIgnoreCase("DeleteAccount")) {
            if (action.mOutcome) {
                ++adminClientActivity.mTotDeletedAccounts;
            }
        }
        if (actionName.equalsIgnoreCase("CreateDomain")) {
            if (action.mOutcome) {
                ++adminClientActivity.mTotCreatedDomains;
            }
        }
        if (actionName.equalsIgnoreCase("DeleteDomain")) {
            if (action.mOutcome) {
                ++adminClientActivity.mTotDeletedDomains;
            }
        }
        if (actionName.equalsIgnoreCase("CreateDistributionList")) {
            if (action.mOutcome) {
                ++adminClientActivity.mTotCreatedDistributionLists;
            }
        }
        if (actionName.equalsIgnoreCase("DeleteDistributionList")) {
            if (action.mOutcome) {
                ++adminClientActivity.mTotDeletedDistributionLists;
            }
        }
        if (actionName.equalsIgnoreCase("RenameDistributionList")) {
            if (action.mOutcome) {
                if (adminClientActivity.mTotRenamedDistributionLists == null) {
                    adminClientActivity.mTotRenamedDistributionLists = 0L;
                }
                ++adminClientActivity.mTotRenamedDistributionLists;
            }
        }
    }

    /**
     * The fields below are derived and change only when updateData runs, never directly through
     * registerAction.
     */
    @JsonProperty(value = "most_used_client")
    private String mMostUsedClient = null;
    @JsonProperty(value = "most_used_client_count")
    private long mMostUsedClientCount = 0;
    @JsonProperty(value = "last_login_timestamp")
    private long mLastLoginTimestamp = 0;
    @JsonProperty(value = "last_login_by_client_ip")
    private String mLastLoginByClientIP = null;
    @JsonProperty(value = "action_count")
    private long mActionCount = 0;
    @JsonProperty(value = "created_accounts")
    private long mCreatedAccounts = 0;
    @JsonProperty(value = "deleted_accounts")
    private long mDeletedAccounts = 0;
    @JsonProperty(value = "renamed_accounts")
    private long mRenamedAccounts = 0;
    @JsonProperty(value = "created_domains")
    private long mCreatedDomains = 0;
    @JsonProperty(value = "deleted_domains")
    private long mDeletedDomains = 0;
    @JsonProperty(value = "created_distribution_lists")
    private long mCreatedDistributionLists = 0;
    @JsonProperty(value = "deleted_distribution_lists")
    private long mDeletedDistributionLists = 0;
    @JsonProperty(value = "renamed_distribution_lists")
    private long mRenamedDistributionLists = 0;
    @JsonProperty(value = "successful_actions")
    private long mSuccessfulActions = 0;
    @JsonProperty(value = "unsuccessful_actions")
    private long mUnsuccessfulActions = 0;
    @JsonProperty(value = "successful_logins")
    private long mSuccessfulLogins = 0;
    @JsonProperty(value = "unsuccessful_logins")
    private long mUnsuccessfulLogins = 0;
    @JsonProperty(value = "delegated_auths")
    private long mDelegatedAuths = 0;

    /**
     * Recomputes the rolled-up totals by resetting them and summing over every client entry.
     * Most-used client, its count and last-login client IP are not reset, so a repeat call keeps
     * the previous leader unless some client now strictly exceeds it.
     */
    public void updateData() {
        this.mLastLoginTimestamp = 0;
        this.mActionCount = 0;
        this.mCreatedAccounts = 0;
        this.mDeletedAccounts = 0;
        this.mCreatedDomains = 0;
        this.mDeletedDomains = 0;
        this.mCreatedDistributionLists = 0;
        this.mDeletedDistributionLists = 0;
        this.mSuccessfulActions = 0;
        this.mUnsuccessfulActions = 0;
        this.mSuccessfulLogins = 0;
        this.mUnsuccessfulLogins = 0;
        this.mRenamedAccounts = 0;
        this.mRenamedDistributionLists = 0;
        this.mDelegatedAuths = 0;
        final Set<String> clientIPSet = this.mAdminClientActivity.keySet();
        for (final String clientIP : clientIPSet) {
            final ZxAdminClientActivityStats clientActivityStats = this.mAdminClientActivity.get(clientIP);
            // Strict comparison against the reset value of 0, so a client whose last-login
            // timestamp is 0 never becomes the last-login IP. Example: A at login 100 and B at 90
            // gives 100 by A.
            if (clientActivityStats.mLastLoginTimestamp > this.mLastLoginTimestamp) {
                this.mLastLoginTimestamp = clientActivityStats.mLastLoginTimestamp;
                this.mLastLoginByClientIP = clientIP;
            }
            this.mActionCount += clientActivityStats.mActionCount;
            // Strict greater-than means that on a tie the client met first in HashMap iteration
            // keeps the lead, and that order is not defined. Example: A with 3 actions and B with
            // 5 gives action count 8 and most-used B with 5.
            if (clientActivityStats.mActionCount > this.mMostUsedClientCount) {
                this.mMostUsedClientCount = clientActivityStats.mActionCount;
                this.mMostUsedClient = clientIP;
            }
            this.mCreatedAccounts += clientActivityStats.mTotCreatedAccounts;
            this.mDeletedAccounts += clientActivityStats.mTotDeletedAccounts;
            this.mCreatedDomains += clientActivityStats.mTotCreatedDomains;
            this.mDeletedDomains += clientActivityStats.mTotDeletedDomains;
            this.mCreatedDistributionLists += clientActivityStats.mTotCreatedDistributionLists;
            this.mDeletedDistributionLists += clientActivityStats.mTotDeletedDistributionLists;
            this.mSuccessfulActions += clientActivityStats.mSuccessfulActions;
            this.mUnsuccessfulActions += clientActivityStats.mUnsuccessfulActions;
            this.mSuccessfulLogins += clientActivityStats.mSuccessfulLogins;
            this.mUnsuccessfulLogins += clientActivityStats.mUnsuccessfulLogins;
            // Adds the boxed rename counters by unboxing them, which relies on registerAction and
            // the initializers leaving them non-null.
            this.mRenamedAccounts += clientActivityStats.mTotRenamedAccounts;
            this.mRenamedDistributionLists += clientActivityStats.mTotRenamedDistributionLists;
            this.mDelegatedAuths += clientActivityStats.mDelegatedAuths;
        }
    }

    /**
     * Each getter below returns its value as of the last updateData; before the first call it
     * returns the initial 0 or null.
     */
    public long getLastLoginTimestamp() {
        return this.mLastLoginTimestamp;
    }

    public String getmLastLoginByClientIP() {
        return this.mLastLoginByClientIP;
    }

    public long getActionCount() {
        return this.mActionCount;
    }

    public long getTotCreatedAccounts() {
        return this.mCreatedAccounts;
    }

    public long getTotDeletedAccounts() {
        return this.mDeletedAccounts;
    }

    public long getTotRenamedAccounts() {
        return this.mRenamedAccounts;
    }

    public long getTotCreatedDomains() {
        return this.mCreatedDomains;
    }

    public long getTotDeletedDomains() {
        return this.mDeletedDomains;
    }

    public long getTotCreatedDistributionLists() {
        return this.mCreatedDistributionLists;
    }

    public long getTotDeletedDistributionLists() {
        return this.mDeletedDistributionLists;
    }

    public long getTotRenamedDistributionLists() {
        return this.mRenamedDistributionLists;
    }

    public long getTotSuccessfulActions() {
        return this.mSuccessfulActions;
    }

    public long getTotUnsuccessfulActions() {
        return this.mUnsuccessfulActions;
    }

    public long getTotSuccessfulLogins() {
        return this.mSuccessfulLogins;
    }

    public long getTotUnsuccessfulLogins() {
        return this.mUnsuccessfulLogins;
    }

    public long getmMostUsedClientActionCount() {
        return this.mMostUsedClientCount;
    }

    public String getmMostUsedClient() {
        return this.mMostUsedClient;
    }

    public long getDelegatedAuths() {
        return this.mDelegatedAuths;
    }
}
