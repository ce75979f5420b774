/*
 * Records the name of the account being deleted and its domain's account count minus one, set
 * against the domain's limit.
 */
package com.jalretia.admin.proxies;

import com.jalretia.admin.ZxAdminUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.soap.ZimbraContext;

public class ZxDeleteAccount implements AdditionalInformationExtractor {

  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext request){
    Map<String, String> info = new HashMap<>();
    String accountName = "???";

    try {
      String accountId = request.getParameter("id", "");
      Account account = provisioning.getAccountById(accountId);
      if(account != null) {
        accountName = account.getName();

        Domain domain = provisioning.getDomainById(account.getDomainId());
        if (domain != null) {
          // One is subtracted from the current count, so a domain with 10 accounts is recorded as
          // 9. A result below zero, such as from a count of 0, prints "???".
          long num = ZxAdminUtils.getNumAccountsOnDomain(domain) - 1;
          long lim = ZxAdminUtils.getMaxAccountsOnDomain(domain);
          info.put("accounts/limit", (num >= 0 ? num + "" : "???") + "/" + (lim == -1 ? "unlimited" : lim));
        }
      }
    }
    catch (ZimbraException e) {
      // A ZimbraException records "???/???". accountName is still added after the try, as "???" if
      // the lookup had not resolved it.
      info.put("accounts/limit", "???/???");
    }

    info.put("accountName", accountName);
    return info;
  }
}
