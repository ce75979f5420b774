/*
 * Looks up the account named or identified by the request's id parameter and reports its name
 * under accountName, or "???" when the lookup returns null.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxSetPassword implements AdditionalInformationExtractor {

  @Override
  public Map<String,String> extractInfo(Provisioning provisioning, ZimbraContext request) {
    Map<String, String> info = new HashMap<String, String>();

    String accountName = "???";
    String id = request.getParameter("id", "");
    Account account = ZEUtils.getAccountByNameOrId(provisioning, id);
    if (account != null) {
      accountName = account.getName();
    }

    info.put("accountName", accountName);

    return info;
  }
}
