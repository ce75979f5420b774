/*
 * Builds the activity-log details for an account modification. The account named by the request's
 * id is resolved to get its name, and extractDynamicParameters from BaseInformationExtractor adds
 * further request entries to the same map.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxModifyAccount
    extends BaseInformationExtractor
    implements AdditionalInformationExtractor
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

    // accountName is put after the dynamic entries, so it overwrites any entry of the same key
    // they added.
    extractDynamicParameters(request, info);
    
    info.put("accountName", accountName);

    return info;
  }
}
