/*
 * Handles a request to stop every operation belonging to the module given at construction. It
 * visits all operations known to the OperationManager and calls stopOrRemove on those whose module
 * name equals that module. Operations of other modules are untouched. The reply is always OK with
 * the same fixed message, whether any operation matched or none did.
 */
package com.jalretia.common.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationManager;
import com.jalretia.op.StatefulOperation;
import com.jalretia.op.Visitor;

public class DoStopAllOperationsHandler extends ZEPAPIHandler
{
  private final ModuleName mModuleName;
  private final OperationManager mOperationManager;

  public DoStopAllOperationsHandler(ModuleName moduleName, OperationManager operationManager)
  {
    mModuleName = moduleName;
    mOperationManager = operationManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    mOperationManager.visitOperations(new Visitor<StatefulOperation>()
    {
      @Override
      public void visit(StatefulOperation element)
      {
        if( element.getOperationInfo().getModuleName().equals(mModuleName) )
        {
          // The same call is used for every matching operation; the reply text covers both queued
          // and running ones.
          element.stopOrRemove();
        }
      }
    });

    resp.json().put("message", "Operation queue cleared. Stop command submitted to running operation.");
    resp.setOk();

    return resp;
  }
}
