/*
 * Stores an HSM policy string, taken from the "hsmPolicy" parameter, on the local server. It
 * either replaces the server's policy list with that single entry or appends it to the existing
 * list. A missing policy returns an InvalidHSMPoliciesError response, and a ZimbraException from
 * provisioning is returned as an encoded error.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidHSMPoliciesError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.Collection;
import java.util.Collections;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.ZimbraException;

public class SetHSMPolicyHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;
  @Inject
  public SetHSMPolicyHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      String hsmPolicy = context.getParameter("hsmPolicy", null);
      Boolean addPolicy = context.getBoolean("policyToAdd", false);
      if(hsmPolicy == null)
      {
        return encodeError(new InvalidHSMPoliciesError());
      }

      Server server = mProvisioning.getLocalServer();
      Collection<String> value = server.getMultiAttr(ProvisioningImp.A_zimbraHsmPolicy);

      // Appending happens only when policyToAdd is true and the server already has at least one
      // policy value. For example, policyToAdd=true on a server with no policies falls to the else
      // branch, which gives the same result as a replace.
      if(addPolicy && (value.size() > 0))
      {
        server.setHsmPolicy(server.getHsmPolicy());
        server.addHsmPolicy(hsmPolicy);
      }
      else
      {
        // Every existing policy is discarded in favour of this single entry.
        server.setHsmPolicy(Collections.singletonList(hsmPolicy));
      }

      resp.json().put("response", new JSONObject().put("message", "HSM Query saved."));
      return resp.setOk();
    }
    catch(ZimbraException ex)
    {
      return encodeException(ex);
    }
  }
}
