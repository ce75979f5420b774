/*
 * Queues an orphan-fixing operation against a backup path taken from the request, falling back to
 * the configured backup path. The legacy operation is built from the caller's auth account and
 * origin plus the injected services, and then given its path. After that it is wrapped in
 * LegacyOperationProxy and queued. The reply returns the operation UUID and current server for
 * tracking, and the method does not wait for the work.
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
import com.jalretia.op.backup.ZEFixOrphans;

import org.openzal.zal.Provisioning;

public class DoFixOrphansHandler extends ZEPAPIHandler
{
  private Provisioning        mProvisioning;
  private final BackupProperties    mBackupProperties;
  private final ChatBackupHelper    mChatBackupHelper;
  private final OperationManager    mOperationManager;
  private final ConfigAccessor      mConfigAccessor;

  @Inject
  public DoFixOrphansHandler( Provisioning provisioning,
                              BackupProperties backupProperties,
                              ChatBackupHelper chatBackupHelper,
                              OperationManager operationManager,
                              ConfigAccessor configAccessor )
  {
    mProvisioning = provisioning;
    mBackupProperties = backupProperties;
    mChatBackupHelper = chatBackupHelper;
    mOperationManager = operationManager;
    mConfigAccessor = configAccessor;
  }

  @Override
  public ZEPAPIResponse handle( ZEPAPIContext context ) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // dataPath overrides the configured location. With no dataPath, the value of getBackupPath()
    // is used; a request that names a dataPath sends that value instead, unchecked by this
    // handler.
    String backupPath = context.getParameter( "dataPath", mBackupProperties.getBackupPath() );
    ZEFixOrphans fixOp = new ZEFixOrphans( context.getAuthAccount(),
                                           context.getOrigin(),
                                           mProvisioning,
                                           mBackupProperties,
                                           mChatBackupHelper,
                                           mConfigAccessor );
    // The path is set after construction and before queueOperation, so the operation already holds
    // it when the manager receives it.
    fixOp.setBackupPath( backupPath );

    // The proxy adapts the legacy object to the Operation type the manager accepts.
    Operation operation = new LegacyOperationProxy( fixOp );
    mOperationManager.queueOperation( operation );

    JSONObject response = new JSONObject();
    // The id is read from the legacy object rather than from the proxy, and it is returned with
    // the server name under a nested response object.
    response.put( "operationId", fixOp.getUUId().toString() );
    response.put( "server", ZEConfig.getCurrentServer() );
    resp.json().put( "response", response );
    resp.setOk();
    return resp;
  }
}
