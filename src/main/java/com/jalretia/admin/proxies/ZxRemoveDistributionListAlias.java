/*
 * Builds the activity-log details for removing a distribution-list alias. It stores the list's
 * name, resolved by name or by id from the request's id, together with the alias parameter as
 * given.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxRemoveDistributionListAlias implements AdditionalInformationExtractor
{

  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();
    String distributionlistName = "???";
    String id = request.getParameter("id", "");

    DistributionList distributionList = ZEUtils.getDistributionListByNameOrId(provisioning, id);

    if (distributionList != null)
    {
      distributionlistName = distributionList.getName();
    }

    // The list name stays ??? when the lookup finds nothing. A missing alias parameter is also
    // logged as ???.
    info.put("distributionlistName", distributionlistName);
    info.put("alias", request.getParameter("alias", "???"));

    return info;
  }

}
