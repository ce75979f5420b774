/*
 * Queues a blob-restore operation for a volume from a backup path and replies with the operation
 * id and a monitor command. The request supplies the volume id, an optional backup path that falls
 * back to the configured one, and the dry-run and compression flags, both true unless the request
 * sets them. The injected platform, store, database and activity services are only handed through
 * to RestoreBlobsOperations, which is wrapped in a LegacyOperationProxy so the OperationManager
 * can queue it.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.RestoreBlobsOperations;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.utils.FSProvider;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;
import org.openzal.zal.VolumeManager;

public class DoRestoreBlobsHandler extends ZEPAPIHandler
{
  private final Provisioning          mProvisioning;
  private final BackupProperties      mBackupProperties;
  private final ChatBackupHelper mChatBackupHelper;
  private final StoreManager          mStoreManager;
  private final MailboxManager        mMailboxManager;
  private final OperationManager      mOperationManager;
  private final VolumeManager         mVolumeManager;
  private final ActivityManager mActivityManager;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final FSProvider            mFsProvider;
  private final ConfigAccessor        mConfigAccessor;
  private final DatabaseAccessor      mDatabaseAccessor;

  @Inject
  public DoRestoreBlobsHandler(
          Provisioning provisioning,
          BackupProperties backupProperties,
          ChatBackupHelper chatBackupHelper,
          StoreManager storeManager,
          DatabaseAccessor databaseAccessor,
          MailboxManager mailboxManager,
          OperationManager operationManager,
          VolumeManager volumeManager,
          ActivityManager activityManager,
          StoreAccessorProvider storeAccessorProvider,
          FSProvider fsProvider,
          ConfigAccessor configAccessor
  )
  {
    mProvisioning = provisioning;
    mBackupProperties = backupProperties;
    mChatBackupHelper = chatBackupHelper;
    mStoreManager = storeManager;
    mDatabaseAccessor = databaseAccessor;
    mMailboxManager = mailboxManager;
    mOperationManager = operationManager;
    mVolumeManager = volumeManager;
    mActivityManager = activityManager;
    mStoreAccessorProvider = storeAccessorProvider;
    mFsProvider = fsProvider;
    mConfigAccessor = configAccessor;
  }


  public ZEPAPIResponse handle(ZEPAPIContext context)
          throws ZxError, JSONException
  {
    String volumeId = context.getParameter("volumeId");
    String backupPath = context.getParameter("backupPath", "");
    // Both flags default to true, so a request must set dryrun=false explicitly to get a non-dry
    // run.
    boolean dryRun = context.getBoolean("dryrun", true);
    boolean compress = context.getBoolean("compress", true);
    // A missing parameter and an explicitly empty one are treated alike, and both use the
    // configured backup path.
    if (backupPath.isEmpty()) {
      backupPath = mBackupProperties.getBackupPath();
    }

    RestoreBlobsOperations restoreBlobsOperations =
            new RestoreBlobsOperations(context.getAuthAccount(),
                                       context.getOrigin(),
                                       mProvisioning,
                                       mBackupProperties,
                                       mChatBackupHelper,
                                       mStoreManager,
                                       mVolumeManager,
                                       mDatabaseAccessor,
                                       mMailboxManager,
                                       volumeId,
                                       mStoreAccessorProvider,
                                       mActivityManager,
                                       mFsProvider,
                                       mConfigAccessor,
                                       dryRun,
                                       compress);

    // The path is set after construction and before queueing, so it is already in place by the
    // time the queued operation runs.
    restoreBlobsOperations.setBackupPath(backupPath);


    ZEPAPIResponse resp = new ZEPAPIResponse();
    // The proxy wraps the legacy operation so it can go through the same queue as other
    // operations. The handler does not wait for it to run.
    mOperationManager.queueOperation(new LegacyOperationProxy(restoreBlobsOperations));

    JSONObject response = new JSONObject();
    // The id is taken from the wrapped operation itself, and the monitor command repeats that same
    // id.
    response.put("operationId", restoreBlobsOperations.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", "zxsuite backup monitor " + restoreBlobsOperations.getUUId().toString());
    resp.json().put("response", response);

    resp.setOk();
    return resp;
  }
}
