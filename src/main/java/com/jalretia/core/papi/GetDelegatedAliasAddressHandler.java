/*
 * Returns the addresses of one account or distribution list, given by id, together with the subset
 * allowed for delegated sending. handle resolves the target by type and collects its aliases and
 * its allowed-address preference. It then adds the primary name to the aliases if missing, and
 * uses it as the only allowed address when the preference is empty. A missing target or an unknown
 * type becomes a typed error response.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidTargetTypeError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToFindDistributionListError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

public class GetDelegatedAliasAddressHandler extends ZEPAPIHandler {
  private Provisioning mProvisioning;

  @Inject
  public GetDelegatedAliasAddressHandler(Provisioning provisioning) {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // Below version 8 the response is returned without a body and without setOk.
    if(ZimbraVersion.current.isAtLeast(8)) {
      String targetId = context.getParameter("targetID", "");
      String type = context.getParameter("type", "");
      try {
        List<String> allowedAlias = new ArrayList<>();
        ArrayList<String> aliases = new ArrayList<>();
        //resolve id to name
        String targetName;
        // Type codes are compared case-insensitively; anything other than the account or dl code
        // returns InvalidTargetTypeError.
        if(type.equalsIgnoreCase(TargetType.account.getCode())){
          Account targetAccount = mProvisioning.getAccountById(targetId);
          // These lookups return null for unknown ids, which is reported as a specific not-found
          // error instead of an empty result.
          if(targetAccount == null){
            return this.encodeError(new UnableToFindAccountError(targetId));
          }
          targetName = targetAccount.getName();
          aliases.addAll(targetAccount.getAllAddressesIncludeDomainAliases(mProvisioning));
          allowedAlias.addAll(targetAccount.getPrefAllowAddressForDelegatedSender());
        } else if(type.equalsIgnoreCase(TargetType.dl.getCode())){
          DistributionList distributionList = mProvisioning.getDistributionListById(targetId);
          if(distributionList == null){
            return this.encodeError(new UnableToFindDistributionListError(targetId));
          }
          targetName = distributionList.getName();
          aliases.addAll(distributionList.getAliases());
          allowedAlias.addAll(distributionList.getPrefAllowAddressForDelegatedSender());
        }else{
          return this.encodeError(new InvalidTargetTypeError(type));
        }

        // Ensures the primary name is listed: aliases [a@x] for account b@x become [a@x, b@x], and
        // no duplicate is added when it is already present.
        if(!aliases.contains(targetName)) {
          aliases.add(targetName);
        }

        // An empty preference means only the primary name is allowed, e.g. ["b@x"].
        if(allowedAlias.isEmpty()){
          allowedAlias.add(targetName);
        }

        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("zxGrantedAliasList", allowedAlias);
        jsonResponse.put("zimbraMailAlias", aliases.toArray(new String[aliases.size()]));
        jsonResponse.put("targetName", targetName);
        resp.set(jsonResponse);
        resp.setOk();
      } catch (Exception e) {
        return encodeException(e);
      }

    }
    return resp;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext ctx) {
    return true;
  }
}
