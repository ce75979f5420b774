/*
 * Records the alias being added and the name of the account identified by the request's "id"
 * parameter.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxAddAccountAlias implements AdditionalInformationExtractor {

    @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext request){
    Map<String, String> info = new HashMap<>(2);
    String alias = request.getParameter("alias", "???");
    String accountId = request.getParameter("id", "???");
    String accountName = "???";
    // The id is looked up by name or id. If no account is found, including when "id" is absent and
    // "???" is looked up, the name stays "???".
    Account account = ZEUtils.getAccountByNameOrId(provisioning, accountId);
    if(account != null) {
      accountName = account.getName();
    }
    info.put("accountName", accountName);
    info.put("alias", alias);
    return info;
  }
}
