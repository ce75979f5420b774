/*
 * Builds the activity-log details for a volume change by copying every attribute of the request's
 * volume subnode into the map under a "new " prefix.
 */
package com.jalretia.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapNode;
import org.openzal.zal.soap.ZimbraContext;

public class ZxModifyVolume implements AdditionalInformationExtractor
{

  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();
    SoapNode volumeElement = request.getSubNode("volume");
    Map<String, String> parameters = volumeElement.getParameterMap();

    for (Map.Entry<String, String> entry : parameters.entrySet())
    {
      // For example, an attribute name=vol2 is stored as the key "new name" with the value vol2.
      info.put("new " + entry.getKey(), entry.getValue());
    }

    return info;
  }

}
