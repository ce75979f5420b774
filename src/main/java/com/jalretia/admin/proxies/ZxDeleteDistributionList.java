/*
 * Supplies the activity-log details for deleting a distribution list. The request's id, given as
 * either a name or an id, is resolved to the list's current name and stored under the key name.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxDeleteDistributionList implements AdditionalInformationExtractor
{

  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();

    String name = "???";
    String dlId = request.getParameter("id", "");

    // An empty id skips the lookup. In that case, or when no list matches, the map holds the
    // placeholder ??? under name.
    if (!dlId.isEmpty())
    {
      DistributionList dl = ZEUtils.getDistributionListByNameOrId(provisioning, dlId);

      if (dl != null)
      {
        name = dl.getName();
      }
    }

    info.put("name", name);

    return info;
  }

}
