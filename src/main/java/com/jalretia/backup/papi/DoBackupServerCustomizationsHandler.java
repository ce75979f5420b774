/*
 * Builds a backup-server-customizations operation for the incoming request, queues it on the
 * operation manager and replies at once. The reply holds only the new operation's id and the
 * current server name. The work itself runs later on the queue.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.BackupServerCustomizationsFactory;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;

public class DoBackupServerCustomizationsHandler extends ZEPAPIHandler
{
  private final OperationManager mOperationManager;
  private final BackupServerCustomizationsFactory         mBackupServerCustomizationsFactory;

  @Inject
  public DoBackupServerCustomizationsHandler(
          OperationManager operationManager,
          BackupServerCustomizationsFactory backupServerCustomizationsFactory
  )
  {
    mOperationManager = operationManager;
    mBackupServerCustomizationsFactory = backupServerCustomizationsFactory;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // setContext is chained before create, so create() builds the operation from this request's
    // context.
    Operation op = mBackupServerCustomizationsFactory
            .setContext(context)
            .create();
    mOperationManager.queueOperation(op);

    JSONObject response = new JSONObject();
    response.put("operationId", op.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
