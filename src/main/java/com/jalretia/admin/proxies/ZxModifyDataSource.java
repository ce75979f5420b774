/*
 * Builds the activity-log details for a data-source change using only
 * BaseInformationExtractor.extractDynamicParameters. The annotation silences the IDE's
 * unused-declaration warning for this class.
 */
package com.jalretia.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

@SuppressWarnings("UnusedDeclaration")
public class ZxModifyDataSource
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
