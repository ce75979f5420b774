/*
 * Starts a configuration clean-up by queueing an operation, and answers at once with its id under
 * response.operationId. No request parameters are read, and running the operation is left to the
 * operation manager.
 */
package com.jalretia.config.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.OperationManager;
import com.jalretia.op.config.CleanConfigOperation;
import com.jalretia.op.config.CleanConfigOperationFactory;

public class CleanConfigHandler extends ZEPAPIHandler
{
  private final OperationManager             mOperationManager;
  private final CleanConfigOperationFactory mCleanConfigOperationFactory;

  @Inject
  public CleanConfigHandler(OperationManager operationManager,
                            CleanConfigOperationFactory cleanConfigOperationFactory)
  {
    mOperationManager = operationManager;
    mCleanConfigOperationFactory = cleanConfigOperationFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse response = new ZEPAPIResponse();

    CleanConfigOperation op = mCleanConfigOperationFactory.create("jalretia", "ZxCLI");

    mOperationManager.queueOperation(op);

    JSONObject responseJSON = new JSONObject();
    // The id is returned so a caller can follow the queued operation. The reply neither waits for
    // nor reports its result.
    responseJSON.put("operationId", op.getOperationInfo().getId().toString());
    response.json().put("response", responseJSON);

    return response;
  }
}
