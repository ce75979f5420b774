/*
 * Returns the sendAs and sendOnBehalfOf grants on one account or distribution list, merged so
 * there is one entry per target and grantee pair. handle resolves the target id to a name and
 * fetches its grants. createNewGrant then folds the ACEs into string maps, building them with
 * createGrantObject and merging them with modifyGrantObject. removeUnknownAccountIds drops entries
 * without a grantee name. Failures during resolution or conversion still produce an ok response,
 * with an empty grants array.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.openzal.zal.ACE;
import org.openzal.zal.Account;
import org.openzal.zal.DistributionList;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Grants;
import org.openzal.zal.Provisioning;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Targetby;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

public class GetAllowAddressDelegatedHandler extends ZEPAPIHandler
{
  /**
   * Used both to resolve the target by id and to read its grants.
   */
  private Provisioning mProvisioning;

  /**
   * Keys of each grant entry sent to the client; the sendAs and sendOnBehalfOf keys hold "true" or
   * "false" as strings, not booleans.
   */
  private static String KEY_TARGET_IMG = "targetImg";
  private static String KEY_TARGET_ID = "targetID";
  private static String KEY_TARGET_NAME = "targetName";
  private static String KEY_TARGET_TYPE = "targetType";

  private static String KEY_GRANTEE_IMG = "granteeImg";
  private static String KEY_GRANTEE_ID = "granteeID";
  private static String KEY_GRANTEE_NAME = "granteeName";
  private static String KEY_GRANTEE_TYPE = "granteeType";
  private static String GT_ALIAS = "AccountAlias";
  private static String RIGHT_SEND_AS = "sendAs";
  private static String RIGHT_SEND_ON_BEHALF_OF = "sendOnBehalfOf";

  @Inject
  public GetAllowAddressDelegatedHandler(Provisioning provisioning) {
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
      String by = context.getParameter("by", "");
      try {
        //resolve id to name
        String targetName;
        // Only the exact string "account" selects an account; any other type, including an empty
        // one, is resolved as a distribution list, and a failed assert lands in the outer catch.
        if(type.equals("account")){
          Account targetAccount = mProvisioning.assertAccountById(targetId);
          targetName = targetAccount.getName();
        } else {
          DistributionList distributionList = mProvisioning.assertDistributionListById(targetId);
          targetName = distributionList.getName();
        }

        //fetch the grants on the target
        Grants grants;
        // If fetching grants fails, grants becomes null and createNewGrant turns that into an
        // empty array, so the request still succeeds.
        try {
          grants = mProvisioning.getGrants(TargetType.fromString(type), Targetby.fromString(by), targetName, false);
        }catch(Exception e){
          grants = null;
        }
        //merge sendAs and sendOnBehalfOf in one grant
        //targetID+granteeID are the ids that determine the uniqueness of a grant
        JSONArray jsonArray = removeUnknownAccountIds(createNewGrant(grants));
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("grants", jsonArray);
        resp.set(jsonResponse);
        resp.setOk();


      } catch (Exception e) {
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("grants", new JSONArray());
        resp.set(jsonResponse);
        resp.setOk();
      }

    }
    return resp;
  }


  /**
   * Each ACE is checked against the entries built so far and merged into the first one with the
   * same target and grantee id; otherwise it starts a new entry. Example: ACEs (T1,G1,sendAs) and
   * (T1,G1,sendOnBehalfOf) yield one entry with both flags "true". An ACE with any other right
   * still creates an entry with both flags "false".
   */
  private JSONArray createNewGrant(Grants grants){
    if(grants == null){
      return new JSONArray();
    }
    Set<ACE> aces = grants.getACEs();
    Iterator<ACE> acesIterator =  aces.iterator();
    ArrayList<HashMap<String, String>> returnList = new ArrayList<>();

    while(acesIterator.hasNext()){
      ACE current = acesIterator.next();
      boolean canContinue = false;
      for(HashMap<String,String> checkGrant : returnList){
        canContinue = modifyGrantObject(checkGrant, current);
        if (canContinue) {
          break;
        }
      }
      if(!canContinue){
        returnList.add(createGrantObject(current));
      }
    }
    return new JSONArray(returnList);
  }

  /**
   * ORs the new ACE's right into the stored flags and never clears one, so the result does not
   * depend on ACE order. It returns false without changes when the target id or grantee id
   * differs.
   */
  private boolean modifyGrantObject(HashMap<String,String> grantObj,ACE grantToMerge){
    if(grantObj.get(KEY_TARGET_ID).equals(grantToMerge.targetId()) && grantObj.get(KEY_GRANTEE_ID).equals(grantToMerge.granteeId())){
      grantObj.put(
      RIGHT_SEND_AS, Boolean.toString(
        grantObj.get(RIGHT_SEND_AS).equals(Boolean.toString(true)) ||
        grantToMerge.right().equals(RightConstants.RT_sendAs) ||
        grantToMerge.right().equals(RightConstants.RT_sendAsDistList)
      )
      );
      grantObj.put(
      RIGHT_SEND_ON_BEHALF_OF, Boolean.toString(
        grantObj.get(RIGHT_SEND_ON_BEHALF_OF).equals(Boolean.toString(true)) ||
        grantToMerge.right().equals(RightConstants.RT_sendOnBehalfOf) ||
        grantToMerge.right().equals(RightConstants.RT_sendOnBehalfOfDistList)
      )
      );
      return true;
    }
    return false;
  }

  /**
   * Names, ids and types are copied from this first ACE; later merged ACEs only update the two
   * right flags.
   */
  private HashMap<String,String> createGrantObject(ACE grant){
    HashMap<String,String> newGrant = new HashMap<String,String>();
    newGrant.put(KEY_TARGET_NAME, grant.targetName());
    newGrant.put(KEY_TARGET_IMG, getImageName(grant.targetType()));
    newGrant.put(KEY_TARGET_ID, grant.targetId());
    newGrant.put(KEY_TARGET_TYPE, grant.targetType());
    newGrant.put(KEY_GRANTEE_IMG, getImageName(grant.granteeType()));
    newGrant.put(KEY_GRANTEE_ID, grant.granteeId());
    newGrant.put(KEY_GRANTEE_NAME, grant.granteeName());
    newGrant.put(KEY_GRANTEE_TYPE, grant.granteeType());
    // The plain rights and their distribution-list variants set the same flag.
    newGrant.put(RIGHT_SEND_AS, Boolean.toString(grant.right().equals(RightConstants.RT_sendAs) || grant.right().equals(RightConstants.RT_sendAsDistList)));
    newGrant.put(
      RIGHT_SEND_ON_BEHALF_OF,
      Boolean.toString(
        grant.right().equals(RightConstants.RT_sendOnBehalfOf) ||
          grant.right().equals(RightConstants.RT_sendOnBehalfOfDistList)
      )
    );
    return newGrant;
  }

  /**
   * Maps a target or grantee type code to an icon name: dl, group, external group and group
   * grantees give "DistributionList"; account and user give "Account"; domain gives "Domain"; any
   * other code gives an empty string.
   */
  private String getImageName(String type){
    String imageName = "";
    if(type.equals(TargetType.dl.getCode())){
      imageName = "DistributionList";
    }else if(type.equals(TargetType.group.getCode())){
      imageName = "DistributionList";
    }else if(type.equals(GranteeType.GT_EXT_GROUP.getCode())){
      imageName = "DistributionList";
    }else if(type.equals(GranteeType.GT_GROUP.getCode())){
      imageName = "DistributionList";
    }else if(type.equals(TargetType.account.getCode())){
      imageName = "Account";
    }else if(type.equals(GranteeType.GT_USER.getCode())){
      imageName = "Account";
    }else if(type.equals(GranteeType.GT_DOMAIN.getCode())){
      imageName = "Domain";
    }
    return imageName;
  }

  /**
   * Returns true for every context; the argument is not inspected.
   */
  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext ctx) {
    return true;
  }


  /**
   * Keeps only the entries whose granteeName lookup is not null, preserving their order.
   */
  private JSONArray removeUnknownAccountIds(JSONArray jsonArray){
      JSONArray result = new JSONArray();
      for (int i = 0; i < jsonArray.size(); i++) {
          JSONObject singleJSON = jsonArray.getJSONObject(i);
          //keep only grants whose grantee name is known
          if (singleJSON.getString("granteeName") != null) {
            result.put(singleJSON);
          }
      }
      return result;
  }
}
