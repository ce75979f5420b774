/*
 * Revokes a grant held on a distribution list, addressed by id, by a grantee identified by name.
 * It then clears grants whose grantees can no longer be resolved. The revoke happens only when the
 * list found by targetID has exactly the name given in targetEmail. A mismatch still returns OK
 * without revoking. The code runs only on Zimbra 8 or later, and exceptions become
 * UnableToDeleteDelegatedAccount.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.NoSuchGrantError;
import com.jalretia.lib.Error.UnableToDeleteDelegatedAccount;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.UnknowGranteeRemover;

import org.openzal.zal.DistributionList;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Targetby;
import org.openzal.zal.exceptions.NoSuchGrantException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

public class DoRemoveDelegatedAddressDLHandler extends ZEPAPIHandler
{
    private Provisioning mProvisioning;

    @Inject
    public DoRemoveDelegatedAddressDLHandler(Provisioning provisioning)
    {
        mProvisioning = provisioning;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
    {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        if (ZimbraVersion.current.isAtLeast(8))
        {
            try
            {
                String targetID = context.getParameter("targetID", "");
                String targetEmail = context.getParameter("targetEmail", "");
                String granteeEmail = context.getParameter("granteeEmail", "");
                String granteeType = context.getParameter("granteeType", "");
                String right = context.getParameter("right", "");

                DistributionList distributionList = mProvisioning.getDistributionListById(targetID);
                // String.equals compares exactly, including case. It acts as a cross-check that
                // the id and the email name the same list.
                if (distributionList.getName().equals(targetEmail))
                {
                    revokeRight(targetID, granteeEmail, granteeType, right);
                }
                // OK is set whether or not a revoke happened.
                resp.setOk();
                return resp;

            }
            catch (Exception e)
            {
                UnableToDeleteDelegatedAccount unableToDeleteDelegatedAccount = new UnableToDeleteDelegatedAccount();
                unableToDeleteDelegatedAccount.setStackTrace(e.getStackTrace());
                ZELog.core.debug(unableToDeleteDelegatedAccount.toString());
                return encodeError(unableToDeleteDelegatedAccount);
            }
        }
        return resp;
    }

    /**
     * granteeType is passed to the provisioning call exactly as received. The account handler
     * normalises it with GranteeType.fromCode instead.
     */
    private void revokeRight(String target, String grantee, String granteeType, String right) throws ZimbraException, NoSuchGrantError {
        try
        {
            mProvisioning.revokeRight(
                    TargetType.dl.getCode(),
                    Targetby.id,
                    target,
                    granteeType,
                    GrantedBy.name,
                    grantee,
                    right
            );
            // Cleanup of unknown grantees runs only after a revoke that succeeded, because a
            // NoSuchGrantException skips it.
            new UnknowGranteeRemover(mProvisioning, TargetType.dl, Targetby.id, target).removeUnknownIds();
        } catch (NoSuchGrantException e) {
            // A missing grant is turned into a NoSuchGrantError whose text describes the entry.
            // For example, grantee bob@x, type usr and right sendAs give "[grantee name=bob@x,
            // grantee type=usr, right=sendAs]".
            String ace = "[grantee name=" + grantee + ", grantee type=" + granteeType + ", right=" + right + "]";
            throw new NoSuchGrantError(ace);
        }
    }


    @Override
    public boolean allowDelegatedAdmin(ZEPAPIContext context)
    {
        return true;
    }
}
