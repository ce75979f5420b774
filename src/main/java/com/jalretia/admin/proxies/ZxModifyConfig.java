/*
 * Builds the activity-log details for a global config change solely from
 * BaseInformationExtractor.extractDynamicParameters, without any provisioning lookup. The map
 * holds only what that method adds.
 */
package com.jalretia.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxModifyConfig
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

    extractDynamicParameters(request, info);

    return info;

  }

}
