/*
 * PAPI handler that starts a blob check. It accepts only the start command and reads optional
 * volume and mailbox filters plus two flags from the request. It configures a
 * ZECheckBlobOperation, wraps it in LegacyOperationProxy and queues it through OperationManager,
 * then answers with the operation id, the current server and the log path.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.powerstore.ZECheckBlobOperation;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.properties.PowerstoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class DoCheckStoresBlob extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final PowerstoreProperties mPowerstoreProperties;
  private final ConfigAccessor mConfigAccessor;
  private final OperationManager mOperationManager;
  private final MailboxManager mMailboxManager;
  private final DatabaseAccessor mDatabaseAccessor;

  @Inject
  public DoCheckStoresBlob(
    final Provisioning provisioning,
    final StoreAccessorProvider storeAccessorProvider,
    final PowerstoreProperties powerstoreProperties,
    final ConfigAccessor configAccessor,
    final OperationManager operationManager,
    final MailboxManager mailboxManager,
    final DatabaseAccessor databaseAccessor
  )
  {
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mPowerstoreProperties = powerstoreProperties;
    mConfigAccessor = configAccessor;
    mOperationManager = operationManager;
    mMailboxManager = mailboxManager;
    mDatabaseAccessor = databaseAccessor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {

    ZEPAPIResponse resp = new ZEPAPIResponse();

    String action = context.getParameter("command");

    // The command is matched ignoring case, so START and Start are accepted; any other value is
    // returned as an encoded InvalidValueForParameter error, not thrown.
    if( !action.equalsIgnoreCase("start") )
    {
      return encodeError(new InvalidValueForParameter(action));
    }

    // Optional
    JSONArray volumeNames = null;
    // Both filters are optional and stay null when absent, in which case the matching setter below
    // is never called.
    if ( context.containsParameter("volumeNames") ){
      volumeNames = context.getJSONArray("volumeNames");
    }
    JSONArray mailboxIds = null;
    if( context.containsParameter("mailboxIDs") )
    {
      mailboxIds = context.getJSONArray("mailboxIDs");
    }

    // searchAllVolumes defaults to true and traceLog to false when the parameters are missing.
    Boolean searchAllVolumes = context.getBoolean("searchAllVolumes", true);
    Boolean traceLog = context.getBoolean("traceLog", false);

    ZECheckBlobOperation op = new ZECheckBlobOperation(
      context.getAuthAccount(),
      context.getOrigin(),
      searchAllVolumes,
      mProvisioning,
      mStoreAccessorProvider,
      mConfigAccessor,
      mPowerstoreProperties,
      mMailboxManager,
      mDatabaseAccessor
    );

    // Volume names are copied as strings, in request order, into a plain list for the operation.
    if(volumeNames != null) {
      List<String> v = new ArrayList<String>();
      for(int i = 0; i < volumeNames.length(); i++) {
        v.add(volumeNames.getString(i));
      }
      op.setVolumesToCheck(v);
    }

    if(mailboxIds != null){
      List<Integer> v = new ArrayList<Integer>();
      for(int i = 0; i < mailboxIds.length(); i++) {
        int x = mailboxIds.getInteger(i);
        // Ids that are not positive are dropped: mailboxIDs [5, 0, -3, 12] yields [5, 12]. If
        // every id is dropped, an empty list is still passed to setMailboxesToCheck.
        if(x > 0){
          v.add(x);
        }
      }
      op.setMailboxesToCheck(v);
    }

    // All settings are applied before the operation is wrapped and queued.
    op.setIsTracedLog(traceLog);

    Operation operation = new LegacyOperationProxy(op);
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    // The id comes from the inner ZECheckBlobOperation, not the proxy, and the key "log path"
    // contains a space that clients must match exactly.
    response.put("operationId",op.getUUId().toString());
    response.put("server",ZEConfig.getCurrentServer());
    response.put("log path", ZELogWriterOperation.getLogPath(op));

    resp.json().put("response",response);
    return resp.setOk();
  }
}
