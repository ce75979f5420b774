/*
 * Executes a batch of public API requests in one call and returns all their responses together.
 * Each element of the requests array is flattened into string parameters and wrapped in a new
 * context. That context copies the caller's origin, authentication flags and account, and the
 * request is dispatched through PublicAPIManager. Requests run one after another in array order on
 * the calling thread, and each partial response is tagged with its request's id.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ContextNotAuthenticatedError;
import com.jalretia.lib.Error.InvalidPAPIRequest;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.PublicAPIManager;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;

public class DoHandleParallelRequestsHandler extends ZEPAPIHandler
{
    private final Provisioning mProvisioning;
    private final PublicAPIManager mPapiManager;

    @Inject
    public DoHandleParallelRequestsHandler(final Provisioning provisioning, final PublicAPIManager papiManager)
    {
        mProvisioning = provisioning;
        mPapiManager = papiManager;
    }

    @Override
    public boolean allowDelegatedAdmin(ZEPAPIContext context)
    {
        // Delegated admins may submit batches, and each sub-request still carries the caller's
        // delegated-admin flag.
        return true;
    }

    @Override
    public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
    {
        final ZEPAPIResponse response = new ZEPAPIResponse();
        final JSONObject respObj = new JSONObject();
        final JSONArray responsesArray = new JSONArray();

        JSONArray requestsArray = context.getJSONArray("requests");
        for (int i = 0; i < requestsArray.length(); i++)
        {
            JSONObject request = requestsArray.getJSONObject(i);
            HashMap<String, String> requestParams = new HashMap<String, String>();

            // Every key of the request object, including module, action and id, becomes a
            // parameter. Values are converted with toString, so numbers or nested objects arrive
            // as text.
            for (Map.Entry<String, Object> mapEntry : request.getPrivateMap().entrySet())
            {
                requestParams.put(mapEntry.getKey(), mapEntry.getValue().toString());
            }

            // Sub-requests run with exactly the caller's privileges because auth, admin,
            // delegated-admin and account are copied. The fifth argument is null.
            ZEPAPIContext newContext = new ZEPAPIContext(context.getOrigin(), request.getString("module"),
                    request.getString("action"), requestParams, null, context.isAuth(), context.isAdmin(),
                    context.isDelagatedAdmin(), context.getAuthAccount(), mProvisioning);
            ZEPAPIResponse partialResponse = handleSingleRequest(request.getString("id"), newContext);
            // Responses are appended in request order, so array position matches request position
            // as well as id.
            responsesArray.put(partialResponse.json());
        }

        respObj.put("responses", responsesArray);
        response.setResponse(respObj);
        // The batch itself is always reported ok; failures show only inside individual partial
        // responses.
        return response.setOk();
    }

    /**
     * Converts InvalidPAPIRequest and ContextNotAuthenticatedError into error responses tagged
     * with id, so one such failure does not abort the remaining requests.
     */
    public ZEPAPIResponse handleSingleRequest(String id, ZEPAPIContext context)
    {
        try
        {
            ZEPAPIResponse response = mPapiManager.execPAPIRequest(context);
            return response.setId(id);
        }
        catch (InvalidPAPIRequest invalidPAPIRequest)
        {
            return encodeError(invalidPAPIRequest).setId(id);
        }
        catch (ContextNotAuthenticatedError contextNotAuthenticatedError)
        {
            return encodeError(contextNotAuthenticatedError).setId(id);
        }
    }
}
