/*
 * Handles a request to stop one operation named by the operationId parameter. It looks the
 * operation up in the OperationManager and calls stopOrRemove on it. The reply only confirms that
 * the command was submitted, not that the operation has finished.
 */
package com.jalretia.common.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;

/**
 *     Stop an Operation
 */
public class DoStopOperationHandler extends ZEPAPIHandler
{
  private final OperationManager mOperationManager;

  public DoStopOperationHandler(
      OperationManager operationManager
  )
  {
    mOperationManager = operationManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    /* Get parameters from the request */
    OperationId operationId = OperationId.fromString(context.getParameter("operationId"));
    // Unlike GetFeedbackHandler, a failed lookup is not caught here; the error from
    // getOperationById propagates to the caller.
    StatefulOperation op = mOperationManager.getOperationById(operationId);

    op.stopOrRemove();

    ZEPAPIResponse resp = new ZEPAPIResponse();
    // The message includes the parsed id, so the caller can match the reply to its request.
    resp.json().put("message", "Stop command submitted to operation " + operationId);
    resp.setOk();
    return resp;
  }

}
