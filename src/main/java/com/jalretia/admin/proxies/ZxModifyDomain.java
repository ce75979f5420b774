/*
 * Builds the activity-log details for a domain modification. The domain found by name or by id
 * from the request's id gives domainName, and extractDynamicParameters from
 * BaseInformationExtractor adds the other request entries.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxModifyDomain
    extends BaseInformationExtractor
    implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(
      Provisioning provisioning,
      ZimbraContext request
  )
  {
    Map<String, String> info = new HashMap<String, String>();
    String domainName = "???";
    String domainId = request.getParameter("id", "");

    Domain domain = ZEUtils.getDomainByNameOrId(provisioning, domainId);
    if (domain != null)
    {
      domainName = domain.getName();
    }

    extractDynamicParameters(request, info);

    // domainName is written last, so it replaces a dynamic entry with that key. It stays ??? if no
    // domain matched.
    info.put("domainName", domainName);

    return info;
  }
}
