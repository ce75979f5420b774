/*
 * Answers a request for the accounts held in a backup store, in one of two modes. With "all" set,
 * it walks the store's "accounts" directory through readAllAccounts and readAccountInfo, and puts
 * one entry per account directory, holding name, id and formatted backup start dates, at the top
 * level of the response. Otherwise it lists account ids through ZEBAccount and drops accounts by
 * the deleted, system, external, state-at-date and domain filters. It then returns the survivors
 * as a name list plus a name-to-id map. The backup path comes from the request, or from
 * BackupProperties when the request leaves it empty.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.Error.BackupNotInitializedHandlerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.notification.ZENotifier;
import com.jalretia.utils.JsonUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.openzal.zal.Provisioning;

public class GetAvailableAccountsHandler extends ZEPAPIHandler
{
  private final Provisioning  mProvisioning;
  private final ZENotifier    mZeNotifier;
  private final BackupProperties mBackupProperties;

  @Inject
  public GetAvailableAccountsHandler(
    Provisioning provisioning,
    ZENotifier zeNotifier,
    BackupProperties backupProperties
  )
  {
    mProvisioning = provisioning;
    mZeNotifier = zeNotifier;
    mBackupProperties = backupProperties;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // An empty default is what triggers the fallback to the configured backup path below.
    String backupPath = context.getParameter("dataPath", "");
    // The literal string "null" is the default, and the date branch below treats it as meaning the
    // current time.
    String ms = context.getParameter("date", "null");
    String[] domainList = context.getArray("domainList");
    boolean   filterExistingAccount =   context.getBoolean("filterExistingAccount", false);
    boolean   filterDelete =            context.getBoolean("filterDeleteAccount", false);
    // Both skip flags default to true, so system and external accounts are hidden unless the
    // caller passes false.
    boolean   skipSystemAccount =       context.getBoolean("skipSystemAccount", true);
    boolean   skipExternalAccountAccount = context.getBoolean("skipExternalAccount", true);
    boolean   all = context.getBoolean("all", false);

    if( backupPath.isEmpty() )
    {
      backupPath = mBackupProperties.getBackupPath();
    }

    // Checked a second time because the configured path may be empty too; then no store location
    // is known at all.
    if( backupPath.isEmpty() )
    {
      throw new BackupNotInitializedHandlerError();
    }

    // Empty entries must go, because "@" plus an empty domain would match every account name in
    // the substring test further down.
    domainList = ZEArrayUtils.removeFromArray(domainList, new ZEArrayUtils.Selector<String>() {

      @Override
      public boolean select(String s)
      {
        return s == null || s.isEmpty();
      }
    });

    // Naming "all" anywhere in the list empties it, and an empty list switches off the domain
    // filter at the end of the loop.
    if (ZEArrayUtils.contains(domainList, "all"))
    {
      domainList = new String[]{};
    }

    if(all)
    {
      try
      {
        readAllAccounts(resp, new File(backupPath));
      }
      catch (JSONException e)
      {
        // Reaching here means a JSON error escaped readAccountInfo, such as a missing "attrs",
        // "uid" or "start_date". The whole listing then becomes an encoded error instead of a
        // partial result.
        return encodeException(resp,e);
      }
      resp.setOk();
      return resp;
    }

    Date date;
    if (ms == null || ms.equals("null"))
    {
      date = new Date();
    }
    else
    {
      // The value is read as epoch milliseconds; a non-numeric string makes Long.valueOf throw
      // NumberFormatException, which this method does not catch.
      date = new Date(Long.valueOf(ms));
    }

    JSONArray accountList = new JSONArray();
    JSONObject accountMap = new JSONObject();

    String[] accountIdList = ZEBAccount.list(backupPath);

    // A null id list from ZEBAccount.list leaves the loop unrun and yields empty accountList and
    // accountMap.
    for (int n = 0; accountIdList != null && n < accountIdList.length; n++)
    {
      String accountId = accountIdList[n];
      ZEBAccount baccount = ZEBAccount.fromId(backupPath, accountId, mProvisioning, mZeNotifier);

      if (filterDelete && baccount.isDeleted())
      {
        continue;
      }
      // Combined with filterDelete, this filter drops both deleted and non-deleted accounts, so
      // setting both flags returns nothing.
      if (filterExistingAccount && !baccount.isDeleted())
      {
        continue;
      }
      if (skipSystemAccount && baccount.isSystemResource())
      {
        continue;
      }
      if (skipExternalAccountAccount && baccount.isExternalAccount())
      {
        continue;
      }

      baccount.setDate(date);
      // hasState is asked only after setDate, so the requested date is already set on the account
      // when this check runs.
      if (!baccount.hasState())
      {
        continue;
      }
      String accountName = baccount.getMailName();

      if(domainList.length > 0)
      {
        boolean isWithin = false;
        for(String domain : domainList)
        {
          if(accountName.contains("@" + domain))
          {
            isWithin = true;
            break;
          }
        }
        if(!isWithin)
        {
          continue;
        }
      }

      // Two ids with the same mail name leave only the later id in accountMap, while accountList
      // keeps the name twice.
      accountMap.put(accountName, accountId);
      accountList.put(accountName);
    }

    resp.json().put("response", new JSONObject()
      .put("accountList", accountList)
      .put("accountMap", accountMap));

    resp.setOk();
    return resp;
  }

  /**
   * A missing or unlistable "accounts" directory makes list() return null, and the response then
   * gets no account entries.
   */
  private void readAllAccounts(ZEPAPIResponse resp, File backupDir) throws JSONException
  {
    File accountsDir = new File(backupDir, "accounts");
    String[] accounts = accountsDir.list();
    if(accounts == null)
    {
      return;
    }
    for(String accountDirName : accounts)
    {
      readAccountInfo(resp, new File(accountsDir, accountDirName));
    }
  }

  /**
   * Reads the account_info JSON array in one account directory. The "uid" under "attrs" of the
   * first element becomes the key, and each element contributes its "start_date". An unreadable
   * file produces a placeholder entry keyed by the directory name.
   */
  private void readAccountInfo(ZEPAPIResponse resp, File accountFile) throws JSONException
  {
    File account_info_file = new File(accountFile, "account_info");
    // The pattern is formatted in the JVM default time zone; with UTC, a start_date of 0 prints as
    // "01/01/1970 00:00:00".
    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    String accName;
    JSONArray jsonarray;
    JSONObject obj;
    try
    {
      jsonarray = JsonUtils.readJSONArray(account_info_file);
      obj = jsonarray.getJSONObject(0);
    }
    catch (JSONException e)
    {
      JSONObject accountObject = new JSONObject();
      accountObject.put("account_name", "Can't retrieve [no account_info file]");
      accountObject.put("account_id", accountFile.getName());
      // The placeholder sits under the directory name, whereas readable accounts sit under their
      // uid.
      resp.json().put(accountFile.getName(), accountObject);
      return;
    }

    accName = obj.getJSONObject("attrs").getString("uid");

    JSONObject accountObject = new JSONObject();
    JSONArray datesArray = new JSONArray();

    accountObject.put("account_name", accName);
    accountObject.put("account_id", accountFile.getName());

    int size = jsonarray.size();
    for(int i = 0; i < size; ++i)
    {
      obj = jsonarray.getJSONObject(i);

      long startDate = obj.getLong("start_date");

      datesArray.put(dateFormatter.format(startDate));
    }
    // "now" always ends the list after the stored dates.
    datesArray.put("now");

    accountObject.put("dates_array", datesArray);

    // Entries share the top-level response object, so two directories with the same uid leave only
    // the one read last.
    resp.json().put(accName, accountObject);
  }
}
