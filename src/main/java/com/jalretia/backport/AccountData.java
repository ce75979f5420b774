/*
 * Builds a list of per-account mailbox quota usage, first for the accounts hosted on this server
 * and then for every other configured server. Local entries come from visiting all local accounts
 * and reading each account's mailbox size and quota. Remote entries come from sending one JSON
 * link request to each other host and parsing the "quArray" it returns. A host that fails is
 * logged and skipped, so the result holds whatever could be gathered.
 */
package com.jalretia.backport;

import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

public class AccountData
{
    private final Provisioning    mProvisioning;
  private final ConfigAccessor mConfigAccessor;
  private final ZEClientHelper mClientHelper;
  private final MailboxManager  mMailboxManager;

  public AccountData(Provisioning provisioning, MailboxManager mailboxManager, ConfigAccessor configAccessor)
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mConfigAccessor = configAccessor;
    // The helper is created here rather than passed in and is used only to send the link request
    // to remote hosts.
    mClientHelper = new ZEClientHelper();
  }

  public List<UserQuotaUsage> searchAccountsOnCurrentServer() throws ZimbraException
  {
    final ArrayList<UserQuotaUsage> result = new ArrayList<>();

    // The visitor writes into the captured final list, adding one entry per visited account in the
    // order the provisioning layer visits them.
    SimpleVisitor<Account> visitor = new SimpleVisitor<Account>()
    {
      @Override
      public void visit(Account entry)
      {
        // The size comes from the account's mailbox, while the quota and the two resource flags
        // are read from the account itself.
        result.add(new UserQuotaUsage(entry.getName(),
                                      entry.getId(),
                                      mMailboxManager.getMailboxByAccount(entry).getSize(),
                                      entry.getMailQuota(),
                                      entry.isCalendarResource(),
                                      entry.isIsSystemResource()));
      }
    };

    // The pass-all filter means no local account is excluded from the result.
    mProvisioning.visitAllLocalAccountsSlow(visitor, new FilterPassAll<Account>());
    return result;
  }

  public List<UserQuotaUsage> searchAccountsOnAllServers() throws ZimbraException {

    // Local entries go first and remote entries are appended to this same list, so the returned
    // order is this server followed by each host in server-list order.
    List<UserQuotaUsage> quList = searchAccountsOnCurrentServer();

    // One request object is built once and reused unchanged for every remote host.
    JSONObject request = new JSONObject();

    request.put("module", "ZxAdmin");
    request.put("action", "getLocalServerQuotaUsageList");
    request.put("zxlink", true);


    String[] serverList = mConfigAccessor.getServerList();
    String currentServer = mConfigAccessor.getCurrentServer();

    for(String host : serverList) {

      ZELinkStream stream = null;

      try {
        // The current server is skipped because its accounts are already in the list from the
        // local visit.
        if(currentServer.equals(host)) {
          continue;
        }

        stream = mClientHelper.sendRequestTo(request, host);

        // A reply without an "ok" field counts as failed, so it is logged and adds nothing.
        if(!stream.getJSON().optBoolean("ok", false)) {
          ZELog.admin.err("Unable to retrieve quota usage data from server " + host + ".");

        } else {
          JSONObject requestResponse = stream.getJSON().getJSONObject("result");
          JSONArray quArray = requestResponse.getJSONArray("quArray");

          int size = quArray.length();

          for(int i=0; i<size; i++) {
            quList.add(UserQuotaUsage.fromJSON(quArray.getJSONObject(i)));
          }
        }
      } catch (Exception ex) {

        ZELog.admin.err("Unable to retrieve quota usage data from server " + host + ". Exception: " + Utils.exceptionToString(ex));
      } finally {
        // The stream is still null when the host was skipped or the send threw, and otherwise it
        // is closed whether or not parsing worked.
        if(stream != null) {
          stream.close();
        }
      }
    }

    return quList;
  }
}
