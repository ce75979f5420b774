/*
 * Builds the activity-log details for a distribution-list rename. It records the list's current
 * name, resolved by name or by id from the request's id, alongside the requested newName.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxRenameDistributionList
    implements AdditionalInformationExtractor
{

  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();
    String oldName = "???";
    String dlId = request.getParameter("id", "");

    // Without an id, the lookup is skipped and oldName stays ???. newName defaults to ??? when the
    // request omits it.
    if (!dlId.isEmpty())
    {
      DistributionList dl = ZEUtils.
          getDistributionListByNameOrId(provisioning, dlId);

      if (dl != null)
      {
        oldName = dl.getName();
      }
    }

    info.put("oldName", oldName);
    info.put("newName", request.getParameter("newName", "???"));

    return info;

  }

}
