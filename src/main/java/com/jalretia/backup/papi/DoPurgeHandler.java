/*
 * Queues a purge of a backup store and replies with the operation id and a ready-made monitor
 * command instead of waiting for the purge to finish. The retention in days and the store path
 * come from the request, falling back to the configured retention and backup path. The same store
 * accessor is shared by the purge operation and by the JSON exception handler created for it.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.legacybackupstore.JSONExceptionHandlerFactory;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.InvalidPurgeRetention;
import com.jalretia.op.backup.OperationBlockingErrorHandler;
import com.jalretia.op.backup.PurgeDaysSelector;
import com.jalretia.op.backup.PurgeOperation;
import com.jalretia.op.backup.coherency.CoherencyCheckFactory;

import java.util.Collections;

public class DoPurgeHandler extends ZEPAPIHandler
{
  private final BackupProperties               mBackupProperties;
  private final OperationManager               mOperationManager;
  private final LegacyBackupStoreProvider      mLegacyBackupStoreProvider;
  private final OperationBlockingErrorHandler  mOperationBlockingErrorHandler;
  private final JSONExceptionHandlerFactory    mJSONExceptionHandlerFactory;
  private final CoherencyCheckFactory          mCoherencyCheckFactory;

  @Inject
  public DoPurgeHandler(
          BackupProperties backupProperties,
          OperationManager operationManager,
          LegacyBackupStoreProvider legacyBackupStoreProvider,
          OperationBlockingErrorHandler operationBlockingErrorHandler,
          JSONExceptionHandlerFactory jsonExceptionHandlerFactory,
          CoherencyCheckFactory coherencyCheckFactory
  )
  {
    mBackupProperties = backupProperties;
    mOperationManager = operationManager;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mOperationBlockingErrorHandler = operationBlockingErrorHandler;
    mJSONExceptionHandlerFactory = jsonExceptionHandlerFactory;
    mCoherencyCheckFactory = coherencyCheckFactory;
  }


  /**
   * The operation is only queued here. The response goes back as soon as it is enqueued, without
   * waiting for the purge to run.
   */
  public ZEPAPIResponse handle(ZEPAPIContext context)
          throws ZxError, JSONException
  {
    JSONObject response = new JSONObject();
    ZEPAPIResponse resp = new ZEPAPIResponse();
    int propertyPurgeDays = mBackupProperties.getDataRetentionDays();

    int purgeDays = context.getInteger("purgeDays", propertyPurgeDays);
    String backupPath = context.getParameter("dataPath", mBackupProperties.getBackupPath());
    // A retention of zero or less, such as purgeDays=0 or -3, is thrown to the caller rather than
    // encoded into the response, and nothing is queued.
    if(purgeDays <= 0)
    {
      throw new InvalidPurgeRetention(purgeDays);
    }

    // The accessor is built for the requested path, so a dataPath parameter purges that store
    // instead of the configured one.
    BackupStoreAccessor destinationAccessor = mLegacyBackupStoreProvider.buildCustomStoreAccessor(backupPath);
    // An empty set is passed alongside a PurgeDaysSelector built from the validated day count, so
    // purgeDays alone selects what gets purged.
    PurgeOperation op = new PurgeOperation(destinationAccessor,
                                           context.getOrigin(),
                                           context.getAuthAccount().getName(),
                                           Collections.emptySet(),
                                           new PurgeDaysSelector(purgeDays),
                                           mOperationBlockingErrorHandler,
                                           mJSONExceptionHandlerFactory.create(destinationAccessor),
                                           mOperationManager,
                                           mCoherencyCheckFactory);
    op.setContinueAfterException(false);

    mOperationManager.queueOperation(op);

    // The operation id is read from the queued operation, and the monitor command embeds that same
    // id.
    response.put("operationId", op.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", "zxsuite backup monitor " + op.getOperationInfo().getId().toString());
    resp.json().put("response", response);

    resp.setOk();
    return resp;
  }
}
