/*
 * Grants a right on a distribution list, identified by id, to a grantee given by email. It then
 * prunes grants from that list whose grantees no longer resolve. Request parameters go from the
 * context into addGrant and then into UnknowGranteeRemover, and pruning runs only after the grant
 * call returns. Any exception from either step becomes an UnableToAddDelegateAccount error
 * response.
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
import org.openzal.zal.Provisioning;
import org.openzal.zal.Targetby;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;
import org.openzal.zal.provisioning.TargetType;

public class DoAddAllowAddressDelegatedDLHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;

  @Inject
  public DoAddAllowAddressDelegatedDLHandler(Provisioning provisioning)
  {
    super();
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // On Zimbra below 8 the empty response is returned as is: setOk is never called and
    // provisioning is not touched.
    if (!ZimbraVersion.current.isAtLeast(8))
    {
      return resp;
    }

    try
    {
      // Every parameter defaults to an empty string, so an absent targetID reaches grantRight as
      // "" rather than failing here.
      final String targetID = context.getParameter("targetID", "");
      final String granteeEmail = context.getParameter("granteeEmail", "");
      final String granteeType = context.getParameter("granteeType", "");
      final String right = context.getParameter("right", "");

      addGrant(targetID, granteeEmail, granteeType, right);

      final UnknowGranteeRemover unknowGranteeRemover = new UnknowGranteeRemover(mProvisioning, TargetType.dl, Targetby.id, targetID);
      unknowGranteeRemover.removeUnknownIds();

      resp.setOk();
    }
    catch(Exception e)
    {
      // The new error gets only the caught exception's stack trace, not its message or type, and
      // the log entry is written at debug level.
      UnableToAddDelegateAccount unableToAddDelegateAccount = new UnableToAddDelegateAccount();
      unableToAddDelegateAccount.setStackTrace(e.getStackTrace());
      ZELog.core.debug(unableToAddDelegateAccount.toString());
      return encodeError(unableToAddDelegateAccount);
    }
    return resp;
  }

  private void addGrant(String target, String grantee, String granteeType, String right) throws ZimbraException
  {
    // granteeType is passed to grantRight exactly as received, and the grantee is looked up by
    // name.
    mProvisioning.grantRight(TargetType.dl.getCode(), Targetby.id, target,
        granteeType, GrantedBy.name, grantee, right);
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Delegated admins may call this endpoint, not only global admins.
    return true;
  }

}
