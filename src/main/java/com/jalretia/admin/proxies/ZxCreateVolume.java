/*
 * Records every attribute of the request's "volume" element under its own attribute name.
 */
package com.jalretia.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapNode;
import org.openzal.zal.soap.ZimbraContext;

public class ZxCreateVolume implements AdditionalInformationExtractor {
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext request) {
    Map<String, String> info = new HashMap<>();

    SoapNode volumeElement = request.getSubNode("volume");
    Map<String, String> parameters = volumeElement.getParameterMap();
    // Entries are copied into a new HashMap, so later additions to the result do not touch the
    // node's own map.
    for(Map.Entry<String, String> entry : parameters.entrySet()) {
      info.put(entry.getKey(), entry.getValue());
    }

    return info;
  }
}
