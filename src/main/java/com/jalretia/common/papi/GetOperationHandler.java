/*
 * Describes one operation by id: its name, the same name again under descName, the OperationInfo's
 * string form as the id, and the current state. A lookup failure from the OperationManager is not
 * caught and propagates to the caller.
 */
package com.jalretia.common.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationInfo;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;

public class GetOperationHandler extends ZEPAPIHandler
{
  private final OperationManager mOperationManager;

  public GetOperationHandler(
      OperationManager operationManager
  )
  {
    mOperationManager = operationManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    OperationId operationId = context.getOperationId("operationId");

    StatefulOperation op = mOperationManager.getOperationById(operationId);

    JSONObject response = new JSONObject();
    OperationInfo operationInfo = op.getOperationInfo();
    response.put("name", operationInfo.getName());
    // descName is filled from getName as well, so it always equals name.
    response.put("descName", operationInfo.getName());
    // The id field is OperationInfo.toString(), not the operationId parameter that was parsed.
    response.put("id", operationInfo.toString());
    response.put("state", op.getOperationState().toString());
    resp.setResponse(response);
    return resp.setOk();
  }
}
