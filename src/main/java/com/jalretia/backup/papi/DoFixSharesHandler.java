/*
 * Queues a share-fixing operation driven by an import map named in the request, and replies at
 * once with tracking data. The legacy operation is built from the caller's auth account and origin
 * plus the injected services, then given the map name. After that it is wrapped in
 * LegacyOperationProxy and queued on the operation manager. The response returns the operation
 * UUID and the current server.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.ZEFixShares;

import org.openzal.zal.Provisioning;

public class DoFixSharesHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final BackupProperties mBackupProperties;
  private final ChatBackupHelper mChatBackupHelper;
  private final OperationManager mOperationManager;
  private final ConfigAccessor   mConfigAccessor;

  @Inject
  public DoFixSharesHandler(Provisioning provisioning,
                            BackupProperties backupProperties,
                            ChatBackupHelper chatBackupHelper,
                            OperationManager operationManager,
                            ConfigAccessor configAccessor)
  {
    mProvisioning = provisioning;
    mBackupProperties = backupProperties;
    mChatBackupHelper = chatBackupHelper;
    mOperationManager = operationManager;
    mConfigAccessor = configAccessor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // mapname is read with no default value and passed on unchanged. This handler makes no check
    // that it is present or non-empty.
    String mapname = context.getParameter("mapname");
    ZEFixShares fixOp = new ZEFixShares(context.getAuthAccount(),
                                        context.getOrigin(),
                                        mProvisioning,
                                        mBackupProperties,
                                        mChatBackupHelper,
                                        mConfigAccessor);
    // The map name is set before queueing, so the operation already holds it when the manager
    // receives it.
    fixOp.setImportMapName(mapname);

    Operation operation = new LegacyOperationProxy(fixOp);
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    // The id is read from the legacy object through getUUId, not from the proxy, and it is
    // returned with the server name under a nested response object.
    response.put("operationId", fixOp.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
