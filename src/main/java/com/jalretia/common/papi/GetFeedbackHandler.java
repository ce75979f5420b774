/*
 * Returns the feedback of the operation named by operationId. The feedback is read either
 * immediately or through waitFeedback with a timeout. The wait parameter defaults to false and
 * timeout defaults to 30000, in whatever unit waitFeedback uses. An unknown id is logged at debug
 * level and turned into an encoded error response rather than thrown. The feedback Container is
 * wrapped in a JSONObject under "response".
 */
package com.jalretia.common.papi;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.OperationId;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;

import org.openzal.zal.Utils;

/*
 * Obtain a feedback message from a user-specified Operation.
 */
public class GetFeedbackHandler extends ZEPAPIHandler
{
  private final OperationManager mOperationManager;

  public GetFeedbackHandler(
      OperationManager operationManager
  )
  {
    mOperationManager = operationManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    boolean wait = context.getBoolean("wait", false);
    OperationId operationId = context.getOperationId("operationId");
    // The timeout is parsed even when wait is false, but it is used only by waitFeedback.
    long timeout = context.getLong("timeout", 30000);

    StatefulOperation operation;
    Container feedback;

    try
    {
      operation = mOperationManager.getOperationById(operationId);
    }
    catch (OperationNotFoundError ex)
    {
      ZELog.core.debug(Utils.exceptionToString(ex));
      // Returned as an error response, so a missing operation does not escape as an exception the
      // way it does in GetOperationHandler.
      return encodeError(ex);
    }

    if (wait)
    {
      feedback = operation.getFeedbackProvider().waitFeedback(timeout);
    }
    else
    {
      feedback = operation.getFeedbackProvider().getFeedback();
    }

    resp.json().put("response", new JSONObject(feedback));
    return resp.setOk();
  }
}
