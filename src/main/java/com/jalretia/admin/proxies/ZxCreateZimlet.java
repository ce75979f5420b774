/*
 * Records the "name" parameter of a zimlet-creation request as zimletName, or "???" when that
 * parameter is absent.
 */
package com.jalretia.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxCreateZimlet implements AdditionalInformationExtractor {
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext request) {
    Map<String, String> info = new HashMap<>();
    info.put("zimletName", request.getParameter("name", "???"));
    return info;
  }
}
