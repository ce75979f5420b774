/*
 * Removes an HSM policy from the local server. It keeps every stored policy whose text differs
 * from the hsmPolicy parameter, normalises the kept ones, and writes the list back in a single set
 * call.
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

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.ZimbraException;

public class RemoveHSMPolicyHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;

  @Inject
  public RemoveHSMPolicyHandler
          (
                  Provisioning provisioning
          )
  {
    mProvisioning        = provisioning;
  }

  /**
   * Process the request and return a response.
   */
  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try{
      String index = context.getParameter("hsmPolicy",null);
      // A missing parameter is rejected before the server is read or changed.
      if(index == null)
      {
        return encodeError( new InvalidHSMPoliciesError() );
      }

      Server server = mProvisioning.getLocalServer();

      ArrayList<String> hsmPolicies = new ArrayList<String>();
      for ( String hsmExistingPolicy : server.getHsmPolicy() )
      {
        // The match is exact string equality, so every duplicate of the given text is dropped.
        // When nothing matches, the list is still rewritten and the call reports success.
        if ( ! hsmExistingPolicy.equals( index ) )
        {
          // Spaces are stripped only from the text before the first colon: "message,
          // document:before:-30days" becomes "message,document:before:-30days". split drops
          // trailing empty parts, so a trailing colon is not rebuilt by the join.
          String[] parts = hsmExistingPolicy.split(":");
          parts[0] = parts[0].replace(" ", "");
          hsmPolicies.add(StringUtils.join(parts, ":"));
        }
      }
      // The server's policy list is replaced as a whole by the kept entries.
      server.setHsmPolicy( hsmPolicies );
      resp.setResponse( new JSONObject().put("message","HSM Query removed.") );

      return resp.setOk();

    }catch( ZimbraException ex1 )
    {
      return encodeException( ex1 );
    }
  }

}
