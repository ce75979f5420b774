/*
 * Queues an operation that moves blobs from one named volume to another and returns its id at
 * once. Both names are read as required parameters, and identical names are rejected. The handler
 * looks up each volume by name through the VolumeManager and turns each volume id into a
 * StoreAccessor through the StoreAccessorProvider. It passes both accessors, together with its
 * injected services, to a ZEMoveVolumeBlobsOperation. That operation is wrapped in a
 * LegacyOperationProxy and handed to the OperationManager, and the response carries the inner
 * operation's UUID and the current server.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.powerstore.ZEMoveVolumeBlobsOperation;
import com.jalretia.powerstore.StoreAccessor;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.powerstore.properties.PowerstoreProperties;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

public class DoMoveVolumeBlobsHandler extends ZEPAPIHandler
{
  private final ActivityManager          mActivityManager;
  private final Provisioning mProvisioning;
  private final MailboxManager mMailboxManager;
  private final BlobMoverExceptionReceiver mExceptionReceiver;
  private final PowerstoreProperties mPowerstoreProperties;
  private final ConfigAccessor mConfigAccessor;
  private final OperationManager mOperationManager;
  private final VolumeManager mVolumeManager;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final GzipStreamWrapper  mGzipStreamWrapper;

  @Inject
  public DoMoveVolumeBlobsHandler(
    ActivityManager activityManager,
    Provisioning provisioning,
    MailboxManager mailboxManager,
    BlobMoverExceptionReceiver exceptionReceiver,
    PowerstoreProperties powerstoreProperties,
    ConfigAccessor configAccessor,
    OperationManager operationManager,
    VolumeManager volumeManager,
    StoreAccessorProvider storeAccessorProvider,
    GzipStreamWrapper gzipStreamWrapper )
  {
    mActivityManager = activityManager;
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mExceptionReceiver = exceptionReceiver;
    mPowerstoreProperties = powerstoreProperties;
    mConfigAccessor = configAccessor;
    mOperationManager = operationManager;
    mVolumeManager = volumeManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mGzipStreamWrapper = gzipStreamWrapper;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String srcVolumeName = context.getParameter("srcVolumeName");
    String dstVolumeName = context.getParameter("dstVolumeName");
    // Both names are lower-cased before comparing, so "Vol1" and "vol1" are refused as the same
    // volume. This check runs before any lookup.
    if(srcVolumeName.toLowerCase().equals(dstVolumeName.toLowerCase()))
      return encodeError(new GenericError("Source and destination volumes are the same."));

    // The source is resolved first; if it is missing, the request stops with a GenericError that
    // names it, and the destination is never looked up.
    StoreVolume sourceVolume = mVolumeManager.getVolumeByName(srcVolumeName);
    if(sourceVolume == null)
      return encodeError(new GenericError("Source volume "+srcVolumeName+" was not found."));
    // Accessors are fetched by volume id, so each name lookup must succeed before its accessor can
    // be obtained.
    StoreAccessor sourceStoreAccessor = mStoreAccessorProvider.get(sourceVolume.getId());

    StoreVolume destinationVolume = mVolumeManager.getVolumeByName(dstVolumeName);
    if(destinationVolume == null)
      return encodeError(new GenericError("Destination volume "+dstVolumeName+" was not found."));
    StoreAccessor destinationStoreAccessor = mStoreAccessorProvider.get(destinationVolume.getId());

    // Only the two accessors depend on the request; every other argument is one of the handler's
    // injected collaborators, passed through as held.
    ZEMoveVolumeBlobsOperation op = new ZEMoveVolumeBlobsOperation(
      context.getAuthAccount(),
      context.getOrigin(),
      mProvisioning,
      mStoreAccessorProvider,
      mConfigAccessor,
      mPowerstoreProperties,
      sourceStoreAccessor,
      destinationStoreAccessor,
      mMailboxManager,
      mActivityManager,
      mExceptionReceiver,
      mGzipStreamWrapper );
    // The proxy lets this operation be queued as an Operation; the queue call returns before the
    // move runs.
    Operation operation = new LegacyOperationProxy(op);
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    // The UUID is read from the inner operation rather than the proxy, and it is returned with the
    // server name so the caller can refer to the queued work.
    response.put("operationId",op.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());

    resp.json().put("response",response);
    return resp.setOk();
  }
}
