/*
 * Reports the request's name parameter under zimletName, or "???" when it is absent; no lookup of
 * the zimlet is made.
 */
package com.jalretia.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxUndeployZimlet implements AdditionalInformationExtractor {

  @Override
  public Map<String,String> extractInfo(Provisioning provisioning, ZimbraContext request) {
    Map<String, String> info = new HashMap<String, String>();
    info.put("zimletName", request.getParameter("name", "???"));
    return info;
  }
}
