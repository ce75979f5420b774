/*
 * Queues an asynchronous check-or-repair operation over store volumes and returns its id at once,
 * without waiting for it to run. The fixFiles parameter chooses between only checking and fixing,
 * the optional volumes array limits the work to the listed volumes, and dryRun is passed through.
 * All three are set on a ZEFixVolumeOperation, which is wrapped in a LegacyOperationProxy and
 * handed to the OperationManager. The response carries that operation's UUID and the current
 * server.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.notification.ZENotifier;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.powerstore.ZEFixVolumeOperation;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.properties.PowerstoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class DoFixVolumeHandler extends ZEPAPIHandler
{
  private final Provisioning                 mProvisioning;
  private final StoreAccessorProvider        mStoreAccessorProvider;
  private final PowerstoreProperties mPowerstoreProperties;
  private final ConfigAccessor               mConfigAccessor;
  private final OperationManager mOperationManager;
  private final MailboxManager mMailboxManager;
  private final ZENotifier mZeNotifier;

  @Inject
  public DoFixVolumeHandler(
    Provisioning provisioning,
    StoreAccessorProvider storeAccessorProvider,
    PowerstoreProperties powerstoreProperties,
    ConfigAccessor configAccessor,
    OperationManager operationManager,
    MailboxManager mailboxManager,
    ZENotifier zeNotifier )
  {
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mPowerstoreProperties = powerstoreProperties;
    mConfigAccessor = configAccessor;
    mOperationManager = operationManager;
    mMailboxManager = mailboxManager;
    mZeNotifier = zeNotifier;
  }

  /**
   * Overrides the base class so that this handler answers false for every request.
   */
  @Override
  public boolean needsModuleEnabled() {
    return false;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String action = context.getParameter("fixFiles");

    boolean fixFiles;
    JSONArray volumesToHandle = null;
    // Matching ignores case, so "CHECK" gives false and "Start_Fix" gives true; any other value
    // returns InvalidValueForParameter before any operation is built.
    if(action.equalsIgnoreCase("check"))
      fixFiles = false;
    else if(action.equalsIgnoreCase("start_fix"))
      fixFiles = true;
    else {
      return encodeError(new InvalidValueForParameter("fixFiles"));
    }

    if(context.containsParameter("volumes")) {
      volumesToHandle = context.getJSONArray("volumes");
    }

    ZEFixVolumeOperation op = new ZEFixVolumeOperation(context.getAuthAccount(), context.getOrigin(),mProvisioning,mStoreAccessorProvider,mConfigAccessor,mPowerstoreProperties, mMailboxManager, mZeNotifier);
    op.setFixFiles(fixFiles);

    // When the volumes parameter is absent, setVolumesToHandle is never called; otherwise each
    // array element is read as a string, in order, into the list.
    if(volumesToHandle != null) {
      List<String> v = new ArrayList<String>();
      for(int i = 0; i < volumesToHandle.length(); i++)
        v.add(volumesToHandle.getString(i));
      op.setVolumesToHandle(v);
    }

    // dryRun is false when the parameter is missing.
    op.setDryRun(context.getBoolean("dryRun",false));
    Operation operation = new LegacyOperationProxy(op);

    // The operation is queued before the response is built, and the returned id comes from the
    // inner operation, not from the proxy that wraps it.
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    response.put("operationId",op.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());

    resp.json().put("response",response);
    return resp.setOk();
  }
}
