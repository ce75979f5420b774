/*
 * Starts an operation that moves blobs into the store of the current secondary message volume,
 * optionally under a custom HSM policy sent with the request. The handler first checks the policy
 * text, then resolves the destination StoreAccessor from the secondary volume's id through the
 * StoreAccessorProvider. It builds a ZEMoveBlobOperation from that store and its injected
 * services, queues it through a LegacyOperationProxy, and returns the operation UUID and the
 * current server without waiting for the move.
 */
package com.jalretia.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.InvalidCustomPolicyError;
import com.jalretia.lib.Error.NoSecondaryStoreSetError;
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
import com.jalretia.op.powerstore.ZEMoveBlobOperation;
import com.jalretia.powerstore.StoreAccessor;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.powerstore.hsm.HSMPolicy;
import com.jalretia.powerstore.properties.PowerstoreProperties;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

public class DoMoveBlobsHandler extends ZEPAPIHandler
{
  private final Provisioning                 mProvisioning;
  private final StoreAccessorProvider        mStoreAccessorProvider;
  private final VolumeManager mVolumeManager;
  private final MailboxManager mMailboxManager;
  private final BlobMoverExceptionReceiver mExceptionReceiver;
  private final PowerstoreProperties mPowerstoreProperties;
  private final ConfigAccessor mConfigAccessor;
  private final OperationManager mOperationManager;
  private final ActivityManager mActivityManager;
  private final GzipStreamWrapper mGzipStreamWrapper;

  @Inject
  public DoMoveBlobsHandler(
    Provisioning provisioning,
    StoreAccessorProvider storeAccessorProvider,
    VolumeManager volumeManager,
    MailboxManager mailboxManager,
    BlobMoverExceptionReceiver exceptionReceiver,
    PowerstoreProperties powerstoreProperties,
    ConfigAccessor configAccessor,
    OperationManager operationManager,
    ActivityManager activityManager,
    GzipStreamWrapper gzipStreamWrapper )
  {
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mVolumeManager = volumeManager;
    mMailboxManager = mailboxManager;
    mExceptionReceiver = exceptionReceiver;
    mPowerstoreProperties = powerstoreProperties;
    mConfigAccessor = configAccessor;
    mOperationManager = operationManager;
    mActivityManager = activityManager;
    mGzipStreamWrapper = gzipStreamWrapper;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String customHSMPolicy = context.getParameter("customHSMPolicy",null);
    // The value "none", in any case, counts as no policy: it becomes null, skips validation and
    // reaches the operation as null. An empty string is not treated this way and is rejected just
    // below.
    if(customHSMPolicy!=null && customHSMPolicy.equalsIgnoreCase("none"))
      customHSMPolicy = null;
    if(customHSMPolicy != null) {
      if(customHSMPolicy.isEmpty())
        return encodeError(new InvalidCustomPolicyError());

      // The HSMPolicy object is built only to test validity and is then discarded; the operation
      // receives the original text.
      boolean valid = new HSMPolicy(customHSMPolicy).isValid();
      if (!valid)
        return encodeError(new InvalidCustomPolicyError());
    }

    StoreVolume destinationVolume = mVolumeManager.getCurrentSecondaryMessageVolume();
    if(destinationVolume == null)
      return encodeError(new NoSecondaryStoreSetError());

    // The destination accessor is looked up by the volume's id, not its name.
    StoreAccessor destinationStore = mStoreAccessorProvider.get(destinationVolume.getId());

    ZEMoveBlobOperation syncOp = new ZEMoveBlobOperation(
      context.getAuthAccount(),
      context.getOrigin(),
      mProvisioning,
      mStoreAccessorProvider,
      mMailboxManager,
      mActivityManager,
      mExceptionReceiver,
      mConfigAccessor,
      mPowerstoreProperties,
      destinationStore,
      mGzipStreamWrapper );

    // Null here means the request gave no policy or gave "none".
    syncOp.setCustomPolicy(customHSMPolicy);
    Operation operation = new LegacyOperationProxy(syncOp);
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    // The UUID comes from the inner operation, and the server name from ZEConfig, so the caller
    // learns which server queued it.
    response.put("operationId",syncOp.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());

    resp.json().put("response",response);
    return resp.setOk();
  }
}
