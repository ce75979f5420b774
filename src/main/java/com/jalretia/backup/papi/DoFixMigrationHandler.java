/*
 * Queues a migration-fix operation and replies immediately with what is needed to track it. It
 * reads no request parameters: the operation is built only from the caller's auth account and
 * origin plus the injected provisioning, backup properties, chat backup helper and config
 * accessor. Wrapping the object in LegacyOperationProxy adapts it to the Operation type the
 * manager queues. The work itself happens later, outside this request.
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
import com.jalretia.op.backup.ZEFixMigration;

import org.openzal.zal.Provisioning;

public class DoFixMigrationHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final BackupProperties mBackupProperties;
  private final ChatBackupHelper mChatBackupHelper;
  private final OperationManager mOperationManager;
  private final ConfigAccessor   mConfigAccessor;

  @Inject
  public DoFixMigrationHandler(Provisioning provisioning,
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

    // Auth account and origin are the only per-call inputs. Every other argument is the same
    // injected instance on every call.
    ZEFixMigration fixOp = new ZEFixMigration(context.getAuthAccount(),
                                              context.getOrigin(),
                                              mProvisioning,
                                              mBackupProperties,
                                              mChatBackupHelper,
                                              mConfigAccessor);

    Operation operation = new LegacyOperationProxy(fixOp);
    // Once queued, the operation belongs to the manager; this method does not run it or wait for
    // it.
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    // operationId is the legacy object's UUID as a string and server is the current server.
    // Together they let a client find the queued job on the node that accepted it.
    response.put("operationId", fixOp.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
