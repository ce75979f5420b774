/*
 * Records the distribution list and the "dlm" member value of an add-member request.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

public class ZxAddDistributionListMember implements AdditionalInformationExtractor {

  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext request){
    Map<String, String> info = new HashMap<>();
    String accountName = "???";
    String dlist = "???";
    dlist = request.getParameter("id", "???");
    // Unlike the alias extractors, an unresolved list falls back to the raw "id" value rather than
    // "???". A missing "dlm" is recorded as an empty string.
    DistributionList distributionList = ZEUtils.getDistributionListByNameOrId(provisioning, dlist);
    if(distributionList != null){
      dlist = distributionList.getName();
    }
    accountName = request.getParameter("dlm", "");
    info.put("account", accountName);
    info.put("distributionList", dlist);
    return info;
  }
}
