/*
 * Builds the activity-log details for removing a member from a distribution list. It logs the
 * list's resolved name and the dlm parameter as the removed account.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxRemoveDistributionListMember implements AdditionalInformationExtractor
{

  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();
    String dlist = "???";

    // The placeholder is replaced at once by the raw id. When no list matches, the logged value is
    // the id as sent, or an empty string if absent.
    dlist = request.getParameter("id", "");

    DistributionList distributionList = ZEUtils.getDistributionListByNameOrId(provisioning, dlist);

    if (distributionList != null)
    {
      dlist = distributionList.getName();
    }

    // account holds the dlm parameter unchanged, and is empty when the parameter is absent.
    info.put("account", request.getParameter("dlm", ""));
    info.put("distributionList", dlist);

    return info;
  }

}
