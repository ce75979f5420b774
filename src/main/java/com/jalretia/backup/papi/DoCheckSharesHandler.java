/*
 * Starts a share check for the calling account. It builds a ZECheckShares from the caller's
 * account and origin plus the injected provisioning, backup, chat and config services. It wraps
 * the check in a LegacyOperationProxy and hands that proxy to the operation manager's queue. The
 * response returns as soon as the check is queued, carrying its id and the current server.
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
import com.jalretia.op.backup.ZECheckShares;

import org.openzal.zal.Provisioning;

public class DoCheckSharesHandler extends ZEPAPIHandler
{
  private final Provisioning              mProvisioning;
  private final BackupProperties          mBackupProperties;
  private final ChatBackupHelper          mChatBackupHelper;
  private final OperationManager          mOperationManager;
  private final ConfigAccessor            mConfigAccessor;

  @Inject
  public DoCheckSharesHandler(
      Provisioning provisioning,
      BackupProperties backupProperties,
      ChatBackupHelper chatBackupHelper,
      OperationManager operationManager,
      ConfigAccessor configAccessor
  )
  {
    mProvisioning = provisioning;
    mBackupProperties = backupProperties;
    mChatBackupHelper = chatBackupHelper;
    mOperationManager = operationManager;
    mConfigAccessor = configAccessor;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // The check is built fresh for each request, so no state is carried between calls.
    ZECheckShares checkOp = new ZECheckShares(
        context.getAuthAccount(),
        context.getOrigin(),
        mProvisioning,
        mBackupProperties,
        mChatBackupHelper,
        mConfigAccessor);
    // queueOperation is given the proxy, not checkOp itself.
    Operation operation = new LegacyOperationProxy(checkOp);
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    // The reported id is the wrapped check's own UUID, read after queuing, rather than an id taken
    // from the proxy.
    response.put("operationId", checkOp.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
