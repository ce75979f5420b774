/*
 * Builds the activity-log details for an account rename. It records the account's current name,
 * resolved by name or by id from the request's id, next to the requested newName.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxRenameAccount implements AdditionalInformationExtractor
{

  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();
    String oldName = "???";
    String accountId = request.getParameter("id", "");

    // An empty id skips the lookup, leaving oldName as ???. A missing newName is also logged as
    // ???.
    if (!accountId.isEmpty())
    {
      Account account = ZEUtils.getAccountByNameOrId(provisioning, accountId);

      if (account != null)
      {
        oldName = account.getName();
      }
    }

    info.put("oldName", oldName);
    info.put("newName", request.getParameter("newName", "???"));

    return info;
  }

}
