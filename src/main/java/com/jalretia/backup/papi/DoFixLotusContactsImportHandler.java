/*
 * Queues a repair of imported Lotus contacts for the accounts named in the request, and refuses on
 * Zimbra versions below 8. The legacy operation object is built from the caller's auth account and
 * origin plus the injected services. It is then wrapped in LegacyOperationProxy so the operation
 * manager can queue it. The reply carries the operation's UUID and the current server so the
 * caller can track the queued job.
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
import com.jalretia.op.backup.ZEFixLotusContactsImport;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.ZimbraVersion;

public class DoFixLotusContactsImportHandler extends ZEPAPIHandler
{
  private final Provisioning        mProvisioning;
  private final BackupProperties    mBackupProperties;
  private final ChatBackupHelper    mChatBackupHelper;
  private final OperationManager    mOperationManager;
  private final ConfigAccessor      mConfigAccessor;

  @Inject
    public DoFixLotusContactsImportHandler( Provisioning provisioning,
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

    // On a 7.x server, for example, lessThan(8) is true. The reply gets an error text and ok
    // false, setOk is never called, and no operation is built or queued.
    if ( ZimbraVersion.current.lessThan( 8 ) )
    {
      resp.json().put( "error", "This operation is available on Zimbra 8 or later" );
      resp.json().put( "ok", false );
      return resp;
    }
    // A missing accounts parameter yields an empty string, which is passed to the operation
    // unchanged. This handler does not split, trim or validate the value.
    String accountName = context.getParameter( "accounts", "" );

    ZEFixLotusContactsImport fixOp = new ZEFixLotusContactsImport( context.getAuthAccount(),
        context.getOrigin(), mProvisioning, mBackupProperties, mChatBackupHelper, accountName, mConfigAccessor );

    // The proxy adapts the legacy object to the Operation type that queueOperation accepts; the
    // legacy object itself is not queued directly.
    Operation operation = new LegacyOperationProxy( fixOp );
    mOperationManager.queueOperation( operation );

    JSONObject response = new JSONObject();

    // The id is read from the wrapped legacy object through getUUId rather than from the proxy.
    // The fields sit under a nested response object next to the server name.
    response.put( "operationId", fixOp.getUUId().toString() );
    response.put( "server", ZEConfig.getCurrentServer() );
    resp.json().put( "response", response );
    resp.setOk();
    return resp;
  }
}
