/*
 * Grants a right on a single account, identified by id, to a grantee given by email, then clears
 * that account's grants held by grantees that no longer exist. Only ZimbraException is mapped to
 * UnableToAddDelegateAccount, so other runtime exceptions leave handle unencoded. No Zimbra
 * version check is made before provisioning is called.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToAddDelegateAccount;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.UnknowGranteeRemover;

import org.openzal.zal.GrantedBy;
import org.openzal.zal.GranteeType;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Targetby;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.provisioning.TargetType;

public class DoAddAllowAddressDelegatedHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;

  @Inject
  public DoAddAllowAddressDelegatedHandler(Provisioning provisioning)
  {
    super();
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try
    {
      final String targetID = context.getParameter("targetID", "");
      final String granteeEmail = context.getParameter("granteeEmail", "");
      final String granteeType = context.getParameter("granteeType", "");
      final String right = context.getParameter("right", "");

      // The raw granteeType parameter is normalised through GranteeType.fromCode(...).getCode(),
      // so the code sent to grantRight comes from that mapping.
      mProvisioning.grantRight(TargetType.account.getCode(), Targetby.id, targetID, GranteeType.fromCode(granteeType).getCode(),
          GrantedBy.name, granteeEmail, right);

      // Pruning runs only after grantRight returns normally; if pruning throws a ZimbraException,
      // the new grant stays in place while an error is returned.
      final UnknowGranteeRemover unknowGranteeRemover = new UnknowGranteeRemover(mProvisioning, TargetType.account, Targetby.id, targetID);
      unknowGranteeRemover.removeUnknownIds();

      resp.setOk();
    }
    catch(ZimbraException e)
    {
      // Only the stack trace of the ZimbraException is carried over; its message is not kept.
      UnableToAddDelegateAccount unableToAddDelegateAccount = new UnableToAddDelegateAccount();
      unableToAddDelegateAccount.setStackTrace(e.getStackTrace());
      ZELog.core.debug(unableToAddDelegateAccount.toString());
      return encodeError(unableToAddDelegateAccount);
    }
    return resp;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Delegated admins are allowed to call this handler.
    return true;
  }

}
