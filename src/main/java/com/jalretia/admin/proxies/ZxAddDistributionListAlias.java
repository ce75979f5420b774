/*
 * Records the alias being added and the name of the distribution list identified by the request's
 * "id" parameter.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxAddDistributionListAlias implements AdditionalInformationExtractor {
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext request){
    Map<String, String> info = new HashMap<>();
    String distributionlistName = "???";
    String alias = "???";
    alias = request.getParameter("alias", "???");
    String id = request.getParameter("id", "???");
    // A list that cannot be found by name or id leaves its name as "???". A missing "alias"
    // parameter is also recorded as "???".
    DistributionList distributionList = ZEUtils.getDistributionListByNameOrId(provisioning, id);
    if(distributionList != null) {
      distributionlistName = distributionList.getName();
    }
    info.put("distributionlistName", distributionlistName);
    info.put("alias", alias);
    return info;
  }
}
