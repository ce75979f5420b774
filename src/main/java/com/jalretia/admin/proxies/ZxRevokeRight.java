/*
 * Builds the extra details logged for a revoke-right admin request: the grantee, the target and
 * the right name. The grantee and target values are read as id-or-name strings. For the entry
 * types it recognises, they are resolved through ZEUtils lookups to the entry's name. An
 * unrecognised type or a failed lookup leaves the value exactly as the request sent it.
 */
package com.jalretia.admin.proxies;

import com.jalretia.lib.ZEUtils;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarResource;
import org.openzal.zal.Cos;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapNode;
import org.openzal.zal.soap.ZimbraContext;

public class ZxRevokeRight implements AdditionalInformationExtractor {

  @Override
  public Map<String,String> extractInfo(Provisioning provisioning, ZimbraContext request) {

    Map<String, String> info = new HashMap<String, String>();

    SoapNode granteeElement = request.getSubNode( "grantee" );
    // The type defaults to "???" when absent, which matches no branch in
    // getNamedEntryNameByIdOrName, so the raw grantee value is kept.
    String granteeType = granteeElement.getParameter( "type", "???" );
    String granteeName = getNamedEntryNameByIdOrName(provisioning, granteeType, request.getParameter("grantee", ""));

    SoapNode targetElement = request.getSubNode( "target" );
    // An absent type becomes the empty string, which likewise matches no branch and keeps the raw
    // target value.
    String targetType = targetElement.getParameter( "type", "" );
    String targetName = getNamedEntryNameByIdOrName(provisioning, targetType, request.getParameter("target", ""));

    String rightName = request.getParameter( "right", "???" );

    info.put("grantee", granteeName);
    info.put("target", targetName);
    info.put("right", rightName);

    return info;
  }

  /**
   * Type matching ignores case, and both "usr" and "account" resolve as accounts. For example,
   * type "DOMAIN" with a domain id returns that domain's name, while type "server" returns the
   * input unchanged.
   */
  private String getNamedEntryNameByIdOrName(Provisioning provisioning, String type, String namedEntry) {
    if (type.equalsIgnoreCase("usr") || type.equalsIgnoreCase("account")) {
      Account account = ZEUtils.getAccountByNameOrId(provisioning, namedEntry);
      if (account != null)
        return account.getName();
    }
    else if(type.equalsIgnoreCase("domain")) {
      Domain domain = ZEUtils.getDomainByNameOrId(provisioning, namedEntry);
      if (domain != null)
        return domain.getName();
    }
    else if(type.equalsIgnoreCase("cos")) {
      Cos cos = ZEUtils.getCosByNameOrId(provisioning, namedEntry);
      if (cos != null)
        return cos.getName();
    }
    else if(type.equalsIgnoreCase("calendarResource")) {
      CalendarResource calendarResource = ZEUtils.getCalendarResourceByNameOrId(provisioning, namedEntry);
      if (calendarResource != null)
        return calendarResource.getName();
    }
    else if(type.equalsIgnoreCase("distributionList")) {
      DistributionList distributionList = ZEUtils.getDistributionListByNameOrId(provisioning, namedEntry);
      if (distributionList != null)
        return distributionList.getName();
    }
    // Reached when the type is not one of the listed ones or when the lookup returned null.
    return namedEntry;
  }
}
