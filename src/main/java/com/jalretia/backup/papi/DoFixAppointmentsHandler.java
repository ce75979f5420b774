/*
 * Starts an appointment-fixing operation from an admin API call and answers at once, without
 * waiting for the work to run. The request's sourceId picks what to fix, and importPath builds a
 * second store accessor beside the default backup store. Both accessors go to the factory-made
 * operation. The handler only queues the operation, so a caller must follow it using the returned
 * operationId and server.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.DoFixAppointmentsOperation;
import com.jalretia.op.backup.DoFixAppointmentsOperationFactory;

public class DoFixAppointmentsHandler extends ZEPAPIHandler
{
  private final OperationManager                       mOperationManager;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final DoFixAppointmentsOperationFactory       mDoFixAppointmentsOperationFactory;

  @Inject
  public DoFixAppointmentsHandler(
    OperationManager operationManager,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    DoFixAppointmentsOperationFactory doFixAppointmentsOperationFactory
  )
  {
    mOperationManager = operationManager;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mDoFixAppointmentsOperationFactory = doFixAppointmentsOperationFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String sourceId = context.getParameter("sourceId");
    String importPath = context.getParameter("importPath");

    // Two accessors are built: the configured default store and a custom one built from the
    // importPath value. The factory receives them in that order, backup first and import second,
    // so swapping the arguments would swap the roles of the two stores.
    BackupStoreAccessor backupAccessor = mLegacyBackupStoreProvider.getDefaultStoreAccessor();
    BackupStoreAccessor importAccessor = mLegacyBackupStoreProvider.buildCustomStoreAccessor(
      importPath
    );

    DoFixAppointmentsOperation op = mDoFixAppointmentsOperationFactory.create(
      sourceId,
      backupAccessor,
      importAccessor
    );

    // Queueing hands the operation to the manager, and the fix runs later, outside this request.
    mOperationManager.queueOperation(op);

    JSONObject response = new JSONObject();

    // The id comes from the operation's own info object and is read after queueing.
    // queueOperation's result is not used here, so the id is available without waiting for the
    // work.
    response.put("operationId", op.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
