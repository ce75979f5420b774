/*
 * PAPI handler that queues a ZEDeduplicateOperation over a list of named volumes. It reads the
 * volume names and a dryrun flag and checks that every name resolves through VolumeManager. It
 * then hands the configured operation to OperationManager and returns its id and the current
 * server.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.UnknownVolumeError;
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
import com.jalretia.op.powerstore.ZEDeduplicateOperation;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.properties.PowerstoreProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openzal.zal.Provisioning;
import org.openzal.zal.VolumeManager;

public class DoDeduplicateHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final VolumeManager mVolumeManager;
  private final ConfigAccessor mConfigAccessor;
  private final PowerstoreProperties mPowerstoreProperties;
  private final OperationManager mOperationManager;

  @Inject
  public DoDeduplicateHandler(
    final Provisioning provisioning,
    final StoreAccessorProvider storeAccessorProvider,
    final VolumeManager volumeManager,
    final ConfigAccessor configAccessor,
    final PowerstoreProperties powerstoreProperties,
    final OperationManager operationManager
  )
  {
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mVolumeManager = volumeManager;
    mConfigAccessor = configAccessor;
    mPowerstoreProperties = powerstoreProperties;
    mOperationManager = operationManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    JSONObject response = new JSONObject();

    // Capacity 16 is only an initial size; the list grows to fit any number of names.
    List<String> volumeNameList = new ArrayList<String>(16);

    String[] volumeNameArray = context.getArray("volumeNameList");

    // dryrun defaults to false; the flag is handed to the operation unchanged.
    boolean dryrun=context.getBoolean("dryrun",false);

    Collections.addAll(volumeNameList, volumeNameArray);

    // The operation is built before validation, but it is queued only once every name has passed.
    ZEDeduplicateOperation dedupOp = new ZEDeduplicateOperation(
      context.getAuthAccount(),
      context.getOrigin(),
      mProvisioning,
      mStoreAccessorProvider,
      mConfigAccessor,
      mPowerstoreProperties
    );

    dedupOp.setDryrun(dryrun);

    for(String volumeName : volumeNameList) {
      // Validation stops at the first unknown name and throws UnknownVolumeError, so nothing is
      // queued; this error is thrown rather than returned through encodeError. An empty list
      // passes with no lookups.
      if(mVolumeManager.getVolumeByName(volumeName) == null) {
        throw new UnknownVolumeError(volumeName);
      }
    }
    dedupOp.setVolumeNameList(volumeNameList);

    Operation operation = new LegacyOperationProxy(dedupOp);
    mOperationManager.queueOperation(operation);

    // The id is taken from the inner operation rather than the LegacyOperationProxy, and unlike
    // the blob check no log path is returned.
    response.put("operationId",dedupOp.getUUId().toString());
    response.put("server",ZEConfig.getCurrentServer());

    resp.json().put("response",response);
    return resp.setOk();
  }
}
