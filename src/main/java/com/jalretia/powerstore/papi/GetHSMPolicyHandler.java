/*
 * Returns the local server's HSM policies as a JSON array. It parses them by building
 * ZEPowerstoreHSMPolicies for the local server. With readableString set, each policy is emitted as
 * its string form; otherwise each becomes an object with its type list, query and validity flag.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.powerstore.ZEPowerstoreHSMPolicies;
import com.jalretia.powerstore.hsm.HSMPolicy;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.ZimbraException;

public class GetHSMPolicyHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;

  @Inject
  public GetHSMPolicyHandler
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
      // Defaults to false, giving the structured object form.
      boolean readableString = context.getBoolean("readableString",false);

      ZEPowerstoreHSMPolicies  HSMPolicies    = null;

      Server server = mProvisioning.getLocalServer();
      try{
        HSMPolicies = new ZEPowerstoreHSMPolicies(server,null);
      }catch(ZxError HsmEx){
        // A parsing failure still returns a normal response. It sets ok to false and the error
        // text, and setOk is never called.
        resp.json().put("nested",false);
        resp.json().put("ok",false);
        resp.json().put("error",HsmEx.toString());
        return resp;
      }

      JSONArray  Policies  = new JSONArray();

      for(HSMPolicy hsm : HSMPolicies)
      {
        if(readableString)
        {
          Policies.put(hsm.toString());
        }
        else
        {
          if(hsm.isValid())
          {
            Policies.put(new JSONObject().put("hsmType",new JSONArray(hsm.getTypeList())).put("hsmQuery",hsm.getQuery()).put("isValid",true));
          }
          else
          {
            // An invalid policy keeps its raw text in hsmQuery with an empty type array, so the
            // client can still show what was configured.
            Policies.put(new JSONObject().put("hsmType",new JSONArray()).put("hsmQuery",hsm.toString()).put("isValid",false));
          }
        }
      }
      resp.json().put("response", new JSONObject().put("policies",Policies));

      return resp.setOk();
    }catch( ZimbraException ex1 )
    {
      // Provisioning errors are turned into an error response rather than thrown.
      return encodeException( ex1 );
    }
  }



  /**
   * Does this API handler require the Powerstore module to be enabled?
   */
  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
