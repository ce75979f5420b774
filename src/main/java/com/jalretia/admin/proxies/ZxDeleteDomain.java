/*
 * Builds the activity-log details for a domain deletion. It maps domainName to the name of the
 * domain found, by name or by id, from the request's id parameter.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxDeleteDomain implements AdditionalInformationExtractor
{

  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();
    String name = "???";
    String id = request.getParameter("id", "");

    // This check excludes only null, so an empty id is still looked up. When no domain matches,
    // ??? stays as the logged name.
    if (id != null)
    {
      Domain domain = ZEUtils.getDomainByNameOrId(provisioning, id);

      if (domain != null)
      {
        name = domain.getName();
      }
    }

    info.put("domainName", name);

    return info;
  }
}
