/*
 * Restores an account's delegated rights from backed-up attributes onto a newly created account.
 * restoreAccountRights reads each zimbraACE line and maps the old grantee id to its new id through
 * the restore operation's external map. It then grants the right again on the new account and
 * calls removeGranteeId with the old id. setZimbraPrefAllowAddressForDelegatedSender copies the
 * saved allowed-sender addresses onto the account. Both methods log and skip a failure on a single
 * value instead of stopping the restore.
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
import org.openzal.zal.GrantedBy;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Targetby;
import org.openzal.zal.provisioning.TargetType;

public class RestoreAccountDelegatedRights {

    private Provisioning mProvisioning;
    private ZERestoreOperation mZERestoreOperation;

    public RestoreAccountDelegatedRights(Provisioning provisioning, ZERestoreOperation zeRestoreOperation) {
        this.mProvisioning = provisioning;
        this.mZERestoreOperation = zeRestoreOperation;
    }


    public void restoreAccountRights(Account newAccount, JSONObject attrs) throws Exception {

        // Maps ids from the source server to ids on this server; the map is shared with the rest
        // of the restore operation.
        ZEBackupExtMap externalMap = mZERestoreOperation.getExternalMap();

        /* ZIMBRA ACE */
        /* each ACE line is "granteeId granteeType right", granted again on target=account */
        if(attrs.has(ProvisioningImp.A_zimbraACE)){
            final JSONArray allowedSenders = attrs.getJSONArray(ProvisioningImp.A_zimbraACE);
            for (Object o : allowedSenders)
            {
                String ACELine = String.valueOf(o);
                // A line "A T R" splits into A (old grantee id), T (grantee type code) and R
                // (right); a line with fewer than three tokens throws inside the try and is only
                // logged.
                String[] slittedAceLine = ACELine.split(" ");
                try {
                    // resolve returns the old id unchanged when it is unmapped, so the has check
                    // below, not this value, decides whether the grant goes ahead.
                    String newGranteeId = externalMap.resolve(slittedAceLine[0]);
                    if (externalMap.has(slittedAceLine[0])) {
                        String granteeName = mProvisioning.getGranteeName(newGranteeId, slittedAceLine[1]);
                        mProvisioning.grantRight(TargetType.account.getCode(), Targetby.name, newAccount.getName(), GranteeType.fromCode(slittedAceLine[1]).getCode(), GrantedBy.name, granteeName, slittedAceLine[2]);
                        // Runs only after the grant succeeds; if grantRight throws, this call is
                        // skipped and the catch logs a warning.
                        mProvisioning.removeGranteeId(newAccount.getName(), slittedAceLine[0], slittedAceLine[1], slittedAceLine[2]);
                    }else{
                        ZELog.backup.warn(mZERestoreOperation, "Unable to restore zimbraACE settings for ZimbraID: " + slittedAceLine[0] + " id not found.");
                    }
                } catch (Exception e) {
                    ZELog.backup.warn(mZERestoreOperation, "Unable to restore zimbraACE settings for " + newAccount.getName() + ": " + e.getMessage());
                }
            }
        }
    }

    public void setZimbraPrefAllowAddressForDelegatedSender(Account newAccount, JSONObject attrs) throws JSONException {
        /* ZIMBRA ALLOW FROM */
        /* use setPrefAllowAddressForDelegatedSender */
        if (attrs.has(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender)) {
            final JSONArray json_prefAllow = attrs.getJSONArray(ProvisioningImp.A_zimbraPrefAllowAddressForDelegatedSender);
            // A JSONException from reading the array propagates to the caller; only the setter's
            // failure is caught and logged.
            final List<String> prefAllow_list = Arrays.asList(json_prefAllow.toArray(new String[json_prefAllow.size()]));

            try {
                newAccount.setPrefAllowAddressForDelegatedSender(prefAllow_list);
            } catch (Exception e) {
                ZELog.backup.warn(mZERestoreOperation, "Unable to restore zimbraPrefAllowAddressForDelegatedSender settings for " + newAccount.getName() + ": " + e.getMessage());
            }
        }
    }
}
