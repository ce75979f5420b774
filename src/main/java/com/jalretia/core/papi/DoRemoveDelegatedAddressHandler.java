/*
 * Revokes a right that a grantee, identified by email, holds on an account, identified by id. The
 * revoke runs only when the account's name matches targetEmail exactly. Grants to unknown grantees
 * on that account are then cleared. The work runs only on Zimbra 8 or later. Only ZimbraException
 * is turned into UnableToDeleteDelegatedAccount, and other exceptions leave handle unchanged.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToDeleteDelegatedAccount;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.UnknowGranteeRemover;

import org.openzal.zal.Account;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Targetby;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

public class DoRemoveDelegatedAddressHandler extends ZEPAPIHandler
{
    private Provisioning mProvisioning;

    @Inject
    public DoRemoveDelegatedAddressHandler(Provisioning provisioning)
    {
        mProvisioning = provisioning;
    }

    @Override
    public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
    {
        ZEPAPIResponse resp = new ZEPAPIResponse();
        if(ZimbraVersion.current.isAtLeast(8))
        {
            try
            {
                String targetID = context.getParameter("targetID", "");
                String targetEmail = context.getParameter("targetEmail", "");
                String granteeEmail = context.getParameter("granteeEmail", "");
                String granteeType = context.getParameter("granteeType", "");
                String right = context.getParameter("right", "");

                Account targetAccount = mProvisioning.getAccountById(targetID);

                // An exact, case-sensitive match guards against an id and an email that refer to
                // different accounts. A mismatch skips the revoke but still returns OK.
                if(targetAccount.getName().equals(targetEmail))
                {
                    // granteeType is first mapped through GranteeType.fromCode and back to its
                    // code before being passed on.
                    mProvisioning.revokeRight(
                            TargetType.account.getCode(),
                            Targetby.id,
                            targetID,
                            GranteeType.fromCode(granteeType).getCode(),
                            GrantedBy.name,
                            granteeEmail,
                            right
                    );
                }

                // This cleanup runs even when the name check skipped the revoke, so stale grants
                // on the account are cleared either way.
                new UnknowGranteeRemover(mProvisioning, TargetType.account, Targetby.id, targetID).removeUnknownIds();
                resp.setOk();
                return resp;
            }
            catch(ZimbraException e)
            {
                UnableToDeleteDelegatedAccount unableToDeleteDelegatedAccount = new UnableToDeleteDelegatedAccount();
                unableToDeleteDelegatedAccount.setStackTrace(e.getStackTrace());
                ZELog.core.debug(unableToDeleteDelegatedAccount.toString());
                return encodeError(unableToDeleteDelegatedAccount);
            }
        }
        return resp;
    }

    @Override
    public boolean allowDelegatedAdmin(ZEPAPIContext context)
    {
        return true;
    }
}
