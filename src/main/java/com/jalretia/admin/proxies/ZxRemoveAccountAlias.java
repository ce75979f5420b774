/*
 * Builds the activity-log details for removing an account alias. It records the account's name,
 * resolved by name or by id from the request's id, and the alias exactly as the request gives it.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxRemoveAccountAlias implements AdditionalInformationExtractor
{

  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();
    String accountName = "???";
    String id = request.getParameter("id", "");

    Account account = ZEUtils.getAccountByNameOrId(provisioning, id);

    if (account != null)
    {
      accountName = account.getName();
    }

    // accountName is ??? when no account matched. The alias falls back to ??? only when the
    // request omits it.
    info.put("accountName", accountName);
    info.put("alias", request.getParameter("alias", "???"));

    return info;
  }

}
