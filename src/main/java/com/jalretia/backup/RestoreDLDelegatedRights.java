/*
 * Restores a distribution list's delegated rights from backed-up attributes, the list counterpart
 * of the account restore. Both public methods first require a current version of at least 8 and
 * otherwise throw UnsupportedOperationException before touching anything. ACE lines "granteeId
 * granteeType right" are remapped through the restore operation's external map, and the grantee's
 * current name is looked up by the private getGranteeName. The right is then granted on the list
 * by name, and removeGranteeId is called with the old id. Per-line and setter failures are logged,
 * not thrown.
 */
package com.jalretia.backup;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.backup.ZERestoreOperation;

import java.util.Arrays;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.DistributionList;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Targetby;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

public class RestoreDLDelegatedRights {

    private Provisioning mProvisioning;
    private ZERestoreOperation mZERestoreOperation;

    public RestoreDLDelegatedRights(Provisioning provisioning, ZERestoreOperation zeRestoreOperation) {
        this.mProvisioning = provisioning;
        this.mZERestoreOperation = zeRestoreOperation;
    }

    public void restoreDistributionListRights(DistributionList newDistributionList, JSONObject attrs) throws Exception {

        // The version check sits outside every try, so the UnsupportedOperationException always
        // reaches the caller.
        if(ZimbraVersion.current.isAtLeast(8)){
            ZEBackupExtMap externalMap = mZERestoreOperation.getExternalMap();

            /* ZIMBRA ACE */
            /* each ACE line is "granteeId granteeType right", granted again on target=dl */
            if(attrs.has(ProvisioningImp.A_zimbraACE)){
                final JSONArray allowedSenders = attrs.getJSONArray(ProvisioningImp.A_zimbraACE);
                for (Object o : allowedSenders)
                {
                    String ACELine = String.valueOf(o);
                    String[] slittedAceLine = ACELine.split(" ");
                    try {
                        // Unmapped ids come back unchanged, so has decides whether to grant; a
                        // short line raises ArrayIndexOutOfBoundsException, which is caught and
                        // logged below.
                        String newGranteeId = externalMap.resolve(slittedAceLine[0]);
                        if (externalMap.has(slittedAceLine[0])) {
                            // The grantee is looked up by its new id because grantRight below
                            // names it by name (GrantedBy.name).
                            String granteeName = getGranteeName(newGranteeId, slittedAceLine[1]);
                            mProvisioning.grantRight(TargetType.dl.getCode(), Targetby.name, newDistributionList.getName(), GranteeType.fromCode(slittedAceLine[1]).getCode(), GrantedBy.name, granteeName, slittedAceLine[2]);
                            // Called only after grantRight returns; a failing grant skips this
                            // call and is logged.
                            mProvisioning.removeGranteeId(newDistributionList.getName(), slittedAceLine[0], slittedAceLine[1], slittedAceLine[2]);
                        }else{
                            ZELog.backup.warn(mZERestoreOperation, "Unable to restore zimbraACE settings for ZimbraID: " + slittedAceLine[0] + " id not found.");
                        }
                    } catch (Exception e) {
                        ZELog.backup.warn(mZERestoreOperation, "Unable to restore zimbraACE settings for " + newDistributionList.getName() + ": " + e.getMessage());
                    }
                }
            }
        }else{
            throw new UnsupportedOperationException();
        }
    }

    public void setZimbraPrefAllowAddressForDelegatedSender(DistributionList newDistributionList, JSONObject attrs) throws JSONException {
        /* ZIMBRA ALLOW FROM */
        /* use setPrefAllowAddressForDelegatedSender */

        if(ZimbraVersion.current.isAtLeast(8)){
            if (attrs.has(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender)) {
                final JSONArray json_prefAllow = attrs.getJSONArray(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender);
                // Converts the JSON array to a fixed-size List<String> for the setter; a
                // JSONException while reading propagates to the caller.
                final List<String> prefAllow = Arrays.asList(json_prefAllow.toArray(new String[json_prefAllow.size()]));

                try {
                    newDistributionList.setPrefAllowAddressForDelegatedSender(prefAllow);
                } catch (Exception e) {
                    ZELog.backup.warn(mZERestoreOperation, "Unable to restore zimbraPrefAllowAddressForDelegatedSender settings for " + newDistributionList.getName() + ": " + e.getMessage());
                }
            }
        }else{
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Turns a grantee id into its name by type code: a group code looks up a distribution list, a
     * user code looks up an account, and any other code gives an empty name.
     */
    private String getGranteeName(String grantee_id, String grantee_type) throws ZimbraException {
        if (grantee_type.equals(GranteeType.GT_GROUP.getCode())) {
            DistributionList distributionList = mProvisioning.getDistributionListById(grantee_id);
            return distributionList.getName();
        }else if (grantee_type.equals(GranteeType.GT_USER.getCode())) {
            final Account granteeAccount = mProvisioning.getAccountById(grantee_id);
            return granteeAccount.getName();
        }

        return "";
    }
}
