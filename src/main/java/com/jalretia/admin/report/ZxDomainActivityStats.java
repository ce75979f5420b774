/*
 * Accumulates per-domain admin activity and quota figures as a JSON-serializable report. Callers
 * feed in admin actions one at a time through the register methods. Each action bumps a counter
 * for its client IP and one for its admin, adds to the success or failure tally, and bumps a
 * per-kind total or records a login. updateData then works out the most active client and admin
 * from those counters and copies space and account figures from the domain data. The getters read
 * the results, some formatting bytes or sentinel values for display. The derived most-active
 * fields keep their last computed values until updateData runs again.
 */
package com.jalretia.admin.report;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.admin.ZxAdminAction;
import com.jalretia.admin.quotausage.DomainData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = NONE, getterVisibility = NONE, isGetterVisibility = NONE)
public class ZxDomainActivityStats implements Serializable
{

  /**
   * Holds the latest login time seen by registerSuccessfulLogin; it stays zero, and the matching
   * account stays null, until a login is registered.
   */
  @JsonProperty("last_successful_login_timestamp")
  private Long mLastSuccessfulLoginTimestamp= 0L;

  @JsonProperty("last_successful_login_by_account")
  private String mLastSuccessfulLoginByAccount = null;

  @JsonProperty("tot_created_accounts")
  private Long mTotCreatedAccounts = 0L;

  @JsonProperty("tot_deleted_accounts")
  private Long mTotDeletedAccounts = 0L;

  @JsonProperty("tot_renamed_accounts")
  private Long mTotRenamedAccounts = 0L;

  @JsonProperty("tot_created_distribution_lists")
  private Long mTotCreatedDistributionLists = 0L;

  @JsonProperty("tot_deleted_distribution_lists")
  private Long mTotDeletedDistributionLists = 0L;

  @JsonProperty("tot_renamed_distribution_lists")
  private Long mTotRenamedDistributionLists = 0L;

  /**
   * This count and the three most-active fields below are computed only in updateData, not kept
   * current as actions arrive.
   */
  @JsonProperty("most_active_client_action_count")
  private long mMostActiveClientActionCount = 0L;

  @JsonProperty("most_active_client")
  private String mMostActiveClient = null;

  @JsonProperty("most_active_admin_action_count")
  private long mMostActiveAdminActionCount = 0L;

  @JsonProperty("most_active_admin")
  private String mMostActiveAdmin = null;

  @JsonProperty("successful_actions")
  private long mSuccessfulActions = 0L;

  @JsonProperty("unsuccessful_actions")
  private long mUnsuccessfulActions = 0L;

  /**
   * Filled from DomainData by updateData. This field, the account total and the account maximum
   * are not reset when updateData gets no data, so they keep earlier values; the unlimited-user,
   * resource and available figures are reset to zero.
   */
  @JsonProperty("tot_used_space_on_domain")
  private long mTotUsedSpaceOnDomain = 0L;

  @JsonProperty("tot_used_space_on_domain_by_unlimited_users")
  private long mTotUsedSpaceOnDomainByUnlimitedUsers = 0L;

  @JsonProperty("tot_available_space_on_domain")
  private long mTotAvailableSpaceOnDomain = 0L;

  @JsonProperty("tot_accounts_with_unlimited_space")
  private long mTotAccountsWithUnlimitedSpace = 0L;

  @JsonProperty("tot_accounts_on_domain")
  private long mTotAccountsOnDomain = 0L;

  @JsonProperty("max_accounts_on_domain")
  private long mMaxAccountsOnDomain = 0L;

  @JsonProperty("calendar_resources")
  private long mCalendarResources = 0L;

  @JsonProperty("system_resources")
  private long mSystemResources = 0L;

  /**
   * True only after an updateData call received both a quota list and domain data;
   * setDomainDataComputed can override it either way.
   */
  @JsonProperty("domain_data_computed")
  private boolean mDomainDataComputed = false;

  /**
   * Keys are client IPs and admin names exactly as they appear on actions; HashMap accepts a null
   * key, so a null IP or admin is counted like any other value.
   */
  @JsonProperty("client_action_count")
  private Map<String, Long> mClientActionCount = new HashMap<>();

  @JsonProperty("admin_action_count")
  private Map<String, Long> mAdminActionCount = new HashMap<>();


  /**
   * Counts the login like any action, then keeps it as the latest only if its timestamp is
   * strictly greater. Of two logins with the same time, the one registered first is kept.
   */
  public void registerSuccessfulLogin(ZxAdminAction action)
  {
    registerAction(action);
    if (action.mTimeStamp > mLastSuccessfulLoginTimestamp)
    {
      mLastSuccessfulLoginTimestamp = action.mTimeStamp;
      mLastSuccessfulLoginByAccount = action.mAdmin;
    }
  }

  /**
   * Like this one, each register method below goes through registerAction first, so every created,
   * deleted or renamed item also counts toward the client, admin and outcome tallies.
   */
  public void registerAccountCreated(ZxAdminAction action)
  {
    registerAction(action);
    mTotCreatedAccounts++;
  }

  public void registerAccountDeleted(ZxAdminAction action)
  {
    registerAction(action);
    mTotDeletedAccounts++;
  }

  public void registerDistributionListCreated(ZxAdminAction action)
  {
    registerAction(action);
    mTotCreatedDistributionLists++;
  }

  public void registerDistributionListDeleted(ZxAdminAction action)
  {
    registerAction(action);
    mTotDeletedDistributionLists++;
  }

  public void registerAccountRenamed(ZxAdminAction action)
  {
    registerAction(action);
    mTotRenamedAccounts++;
  }

  public void registerDistributionListRenamed(ZxAdminAction action)
  {
    registerAction(action);
    mTotRenamedDistributionLists++;
  }

  /**
   * Adds one to the counters for the action's client IP and admin, starting from zero for a new
   * key, and one to the success or failure tally by outcome. For example, two actions from the
   * same IP leave that IP at 2.
   */
  private void registerAction(ZxAdminAction action)
  {
    Long previousClientCount = mClientActionCount.get(action.clientIP);
    if (previousClientCount == null)
    {
      previousClientCount = 0L;
    }
    previousClientCount++;
    mClientActionCount.put(action.clientIP, previousClientCount);

    Long previousAdminCount = mAdminActionCount.get(action.mAdmin);
    if (previousAdminCount == null)
    {
      previousAdminCount = 0L;
    }
    previousAdminCount++;
    mAdminActionCount.put(action.mAdmin, previousAdminCount);

    if (action.mOutcome)
    {
      mSuccessfulActions++;
    }
    else
    {
      mUnsuccessfulActions++;
    }
  }

  public void setDomainDataComputed(boolean computed)
  {
    mDomainDataComputed = computed;
  }

  public long getTotCreatedAccounts()
  {
    return mTotCreatedAccounts;
  }

  public long getLastLoginTimestamp()
  {
    return mLastSuccessfulLoginTimestamp;
  }

  public String getLastLoginByAccount()
  {
    return mLastSuccessfulLoginByAccount;
  }

  public long getTotDeletedAccounts()
  {
    return mTotDeletedAccounts;
  }

  public long getTotRenamedAccounts()
  {
    return mTotRenamedAccounts;
  }

  public long getTotCreatedDistributionLists()
  {
    return mTotCreatedDistributionLists;
  }

  public long getTotDeletedDistributionLists()
  {
    return mTotDeletedDistributionLists;
  }

  public long getTotRenamedDistributionLists()
  {
    return mTotRenamedDistributionLists;
  }

  public long getMostActiveClientActionCount()
  {
    return mMostActiveClientActionCount;
  }

  public String getMostActiveClient()
  {
    return mMostActiveClient;
  }

  public long getSuccessfulActions()
  {
    return mSuccessfulActions;
  }

  public long getUnsuccessfulActions()
  {
    return mUnsuccessfulActions;
  }

  public long getMostActiveAdminActionCount()
  {
    return mMostActiveAdminActionCount;
  }

  public String getMostActiveAdmin()
  {
    return mMostActiveAdmin;
  }

  public long getTotAvailableSpaceOnDomainLong()
  {
    return mTotAvailableSpaceOnDomain;
  }

  /**
   * A zero byte count is shown as Unlimited. Otherwise the commons-io formatter rounds down to a
   * whole unit, so 1536 bytes shows as 1 KB.
   */
  public String getTotAvailableSpaceOnDomain()
  {
    if (mTotAvailableSpaceOnDomain == 0)
    {
      return "Unlimited";
    }
    return FileUtils.byteCountToDisplaySize(mTotAvailableSpaceOnDomain);
  }

  public long getTotAccountsWithUnlimitedSpace()
  {
    return mTotAccountsWithUnlimitedSpace;
  }

  /**
   * Recomputes the derived report fields from the action counters and from the supplied quota and
   * domain data.
   */
  public void updateData(List<UserQuotaUsage> quotaUsageList, DomainData domainData)
  {
    // These are reset before scanning so the maxima reflect only the current counters. The
    // most-active names are not reset, so with empty counters the previous names remain beside a
    // zero count.
    mMostActiveClientActionCount = 0;
    mMostActiveAdminActionCount = 0;
    mSystemResources = 0L;
    mTotAccountsWithUnlimitedSpace = 0L;
    mTotUsedSpaceOnDomainByUnlimitedUsers = 0L;
    mCalendarResources = 0L;
    mTotAvailableSpaceOnDomain = 0L;
    mDomainDataComputed = true;

    // A client is kept only if its count is strictly greater, so on a tie the one met first in
    // HashMap iteration wins, and that order is unspecified. Counts of {a=3, b=5} give b with 5.
    for (String clientIP : mClientActionCount.keySet())
    {
      Long count = mClientActionCount.get(clientIP);
      if (count > mMostActiveClientActionCount)
      {
        mMostActiveClientActionCount = count;
        mMostActiveClient = clientIP;
      }
    }

    for (String adminName : mAdminActionCount.keySet())
    {
      Long count = mAdminActionCount.get(adminName);
      if (count > mMostActiveAdminActionCount)
      {
        mMostActiveAdminActionCount = count;
        mMostActiveAdmin = adminName;
      }
    }

    // The quota list must be non-null for the domain figures to be copied, though its contents are
    // not read here. If either argument is null, the flag set above is cleared.
    if (quotaUsageList != null && domainData != null)
    {
      mTotAccountsOnDomain = domainData.totAccountsOnDomain;
      mTotUsedSpaceOnDomain = domainData.totUsedSpaceOnDomain;
      mSystemResources = domainData.systemResources;
      mCalendarResources = domainData.calendarResources;
      mTotAccountsWithUnlimitedSpace = domainData.totAccountsWithUnlimitedSpace;
      mTotAvailableSpaceOnDomain = domainData.totAvailableSpaceOnDomain;
      mTotUsedSpaceOnDomainByUnlimitedUsers= domainData.totUsedSpaceOnDomainByUnlimitedUsers;
      mMaxAccountsOnDomain = domainData.maxAccountsOnDomain;
    }
    else
    {
      mDomainDataComputed = false;
    }
  }

  public long getTotUsedSpaceOnDomainLong()
  {
    return mTotUsedSpaceOnDomain;
  }

  public String getTotUsedSpaceOnDomain()
  {
    // Here a negative byte count means Unlimited, unlike the available-space getter, which treats
    // zero that way.
    if (mTotUsedSpaceOnDomain < 0)
    {
      return "Unlimited";
    }
    return FileUtils.byteCountToDisplaySize(mTotUsedSpaceOnDomain);
  }

  public long getTotAccountsOnDomain()
  {
    return mTotAccountsOnDomain;
  }

  public String getMaxAccountsOnDomain()
  {
    // A negative maximum reads as Unlimited, so -1 gives Unlimited and 500 gives "500".
    if (mMaxAccountsOnDomain < 0)
    {
      return "Unlimited";
    }
    return mMaxAccountsOnDomain + "";
  }

  public long getTotUsedSpaceOnDomainByUnlimitedUsersLong()
  {
    return mTotUsedSpaceOnDomainByUnlimitedUsers;
  }

  public String getTotUsedSpaceOnDomainByUnlimitedUsers()
  {
    // Always formatted as a size, with no Unlimited case.
    return FileUtils.byteCountToDisplaySize(mTotUsedSpaceOnDomainByUnlimitedUsers);
  }

  public long getCalendarResourceCount()
  {
    return mCalendarResources;
  }

  public long getSystemResourceCount()
  {
    return mSystemResources;
  }

  /**
   * Reads the same flag as getDomainDataComputed, under a second name.
   */
  public boolean domainDataAvailable()
  {
    return mDomainDataComputed;
  }

  public boolean getDomainDataComputed()
  {
    return mDomainDataComputed;
  }

  public long getMaxAccountsOnDomainLong()
  {
    return mMaxAccountsOnDomain;
  }
}
