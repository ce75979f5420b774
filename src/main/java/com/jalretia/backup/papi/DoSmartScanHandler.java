/*
 * Handles a public API request that starts a smart scan of the backup store, queuing it and
 * returning its identifiers instead of waiting for it to finish. The handler reads canBeFirstScan,
 * isDeep, notificationMails and readErrorThreshold from the request. It builds a
 * SmartScanOperation over the default legacy backup store accessor and hands it to the
 * OperationManager. The response carries the operation id, this server's name and a monitor
 * command using that id.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.legacybackupstore.JSONExceptionHandlerTryToFixBackupFileFactory;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.FilterDeletedAccountsFactory;
import com.jalretia.op.backup.FilterDeletedItemsFactory;
import com.jalretia.op.backup.OperationStopperFactory;
import com.jalretia.op.backup.ZimbraAccessorFactory;
import com.jalretia.op.backup.scan.ScanVisitorFactory;
import com.jalretia.op.backup.scan.SmartScanOperation;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class DoSmartScanHandler extends ZEPAPIHandler {
  private final Provisioning                                                  mProvisioning;
  private final OperationManager                                              mOperationManager;
  private final MailboxManager                                                mMailboxManager;
  private final OperationStopperFactory                                       mOperationStopperFactory;
  private final ZimbraAccessorFactory                                         mZimbraAccessorFactory;
  private final FilterDeletedAccountsFactory mFilterDeletedAccountsFactory;
  private final FilterDeletedItemsFactory    mFilterDeletedItemsFactory;
  private final LegacyBackupStoreProvider mLegacyBackupStoreProvider;
  private final ScanVisitorFactory                                            mScanVisitorFactory;
  private final JSONExceptionHandlerTryToFixBackupFileFactory mJsonExceptionHandlerFactory;

  /**
   * Injected collaborators are stored unchanged and passed into each SmartScanOperation built by
   * handle.
   */
  @Inject
  public DoSmartScanHandler(
    Provisioning provisioning,
    OperationManager operationManager,
    MailboxManager mailboxManager,
    OperationStopperFactory operationStopperFactory,
    ZimbraAccessorFactory zimbraAccessorFactory,
    FilterDeletedAccountsFactory filterDeletedAccountsFactory,
    FilterDeletedItemsFactory filterDeletedItemsFactory,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    ScanVisitorFactory scanVisitorFactory,
    JSONExceptionHandlerTryToFixBackupFileFactory jsonExceptionHandlerFactory
  )
  {
    mProvisioning              = provisioning;
    mOperationManager          = operationManager;
    mMailboxManager            = mailboxManager;
    mOperationStopperFactory   = operationStopperFactory;
    mZimbraAccessorFactory     = zimbraAccessorFactory;
    mFilterDeletedAccountsFactory = filterDeletedAccountsFactory;
    mFilterDeletedItemsFactory = filterDeletedItemsFactory;
    mLegacyBackupStoreProvider   = legacyBackupStoreProvider;
    mScanVisitorFactory        = scanVisitorFactory;
    mJsonExceptionHandlerFactory = jsonExceptionHandlerFactory;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // Defaults to false when the caller omits it, and is passed straight into the operation, as
    // isDeep is.
    boolean canBeFirstScan = context.getBoolean("canBeFirstScan", false);

    // Both the store argument and the JSON exception handler come from getDefaultStoreAccessor, so
    // the scan and its error handler target the default store; the handler is created with
    // continueAfterException set to true, and a fresh MostRecentDateSelector is made per request.
    SmartScanOperation operation = new SmartScanOperation(
               mMailboxManager,
               mProvisioning,
               mOperationStopperFactory,
               mZimbraAccessorFactory,
               mLegacyBackupStoreProvider.getDefaultStoreAccessor(),
               new MostRecentDateSelector(),
               context.getOrigin(),
               context.getAuthAccount().getName(),
               context.getSet("notificationMails"),
               mFilterDeletedAccountsFactory,
               mFilterDeletedItemsFactory,
               mScanVisitorFactory,
               canBeFirstScan,
               mJsonExceptionHandlerFactory.create(mLegacyBackupStoreProvider.getDefaultStoreAccessor()).setContinueAfterException(true),
               context.getBoolean("isDeep", false)
    );
    // Set after construction but before queuing so the threshold is in place when the operation
    // runs; it defaults to 1000 when the parameter is absent.
    operation.setReadErrorThreshold(context.getInteger("readErrorThreshold", 1000));
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    // The id is read from the operation's info object and reused in the monitor command.
    response.put("operationId" , operation.getOperationInfo().getId().toString());
    // The server name comes from the static ZEConfig, not from an injected accessor.
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", "zxsuite backup monitor " + operation.getOperationInfo().getId().toString());
    resp.json().put("response", response);
    resp.setOk();

    return resp;
  }

}
