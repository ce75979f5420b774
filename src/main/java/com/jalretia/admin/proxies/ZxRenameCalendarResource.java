/*
 * Builds the activity-log details for a calendar-resource rename. It pairs the resource's current
 * name, resolved by name or by id from the request's id, with the requested newName.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.CalendarResource;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxRenameCalendarResource implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();
    String oldName = "???";
    String cosId = request.getParameter("id", "");

    // Only null is excluded here, so an empty id is still looked up. oldName stays ??? when
    // nothing matches.
    if (cosId != null)
    {
      CalendarResource cos = ZEUtils.getCalendarResourceByNameOrId(provisioning, cosId);

      if (cos != null)
      {
        oldName = cos.getName();
      }
    }

    info.put("oldName", oldName);
    info.put("newName", request.getParameter("newName", "???"));

    return info;

  }
}
