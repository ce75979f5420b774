/*
 * Builds the activity-log details for a rights grant. The grantee, target and right are copied
 * straight from the request, each defaulting to ??? when absent, with no provisioning lookup.
 */
package com.jalretia.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxGrantRight implements AdditionalInformationExtractor
{

  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();

    info.put("grantee", request.getParameter("grantee", "???"));
    info.put("target", request.getParameter("target", "???"));
    info.put("right", request.getParameter("right", "???"));

    return info;
  }

}
