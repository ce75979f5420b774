/*
 * Builds the activity-log details for a COS modification. The COS found by name or by id from the
 * request's id gives cosName, and extractDynamicParameters adds the other request entries.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxModifyCos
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
    String cosName = "???";
    String cosId = request.getParameter("id", "");

    Cos cos = ZEUtils.getCosByNameOrId(provisioning, cosId);

    if (cos != null)
    {
      cosName = cos.getName();
    }

    extractDynamicParameters(request, info);

    // cosName goes in last, so it takes precedence over a same-named dynamic entry. The value is
    // ??? when the lookup found nothing.
    info.put("cosName", cosName);

    return info;

  }

}
