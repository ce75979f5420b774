/*
 * Validates an item-restore request and queues the restore of one item for one account, optionally
 * as of a given moment. Request parameters supply the account, item id, folder, deep-restore flag
 * and date. The operation is then configured through a sequence of setters before it is wrapped
 * and queued. The backup path always comes from the configured properties, not from the request.
 * The reply holds the operation UUID and the server, set through setResponse rather than by
 * writing into json().
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.InvalidAccountNameFormatError;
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
import com.jalretia.op.backup.ZEItemRestoreOperation;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.utils.DateUtils;

import java.text.DateFormat;
import java.util.Date;

import org.openzal.zal.Provisioning;
import org.openzal.zal.VolumeManager;

public class DoItemRestoreHandler extends ZEPAPIHandler
{
  private final Provisioning         mProvisioning;
  private final BackupProperties     mBackupProperties;
  private final ChatBackupHelper     mChatBackupHelper;
  private final OperationManager     mOperationManager;
  private final ConfigAccessor       mConfigAccessor;
  private final StoreAccessorProvider mStoreAccessorProvider;
  private final VolumeManager         mVolumeManager;

  @Inject
  public DoItemRestoreHandler(Provisioning provisioning,
                              BackupProperties backupProperties,
                              ChatBackupHelper chatBackupHelper,
                              OperationManager operationManager,
                              ConfigAccessor configAccessor,
                              StoreAccessorProvider storeAccessorProvider,
                              VolumeManager volumeManager)
  {
    mProvisioning = provisioning;
    mBackupProperties = backupProperties;
    mChatBackupHelper = chatBackupHelper;
    mOperationManager = operationManager;
    mConfigAccessor = configAccessor;
    mStoreAccessorProvider = storeAccessorProvider;
    mVolumeManager = volumeManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // Defaults when a parameter is missing: accountName null, deepRestore false, itemId 0, folder
    // null and date null.
    String accountName = context.getParameter("accountName", null);
    Boolean deepRestore = context.getBoolean("deepRestore", false);

    Integer itemId = context.getInteger("itemId", 0);
    String folderPath = context.getParameter("folder", null);
    String dateStr = context.getParameter("date", null);
    // Only the presence of "@" is checked, so a name without it is rejected and "x@y" passes.
    // Rejection happens before any operation is built, so nothing is queued on this path.
    if( accountName == null || !accountName.contains( "@" ) ) {
      return encodeError( resp, new InvalidAccountNameFormatError() );
    }

    // date stays null when no date parameter is sent, and it is later passed to setDate as null.
    Date date = null;
    ZEItemRestoreOperation op = new ZEItemRestoreOperation(context.getAuthAccount(),
                                                           context.getOrigin(),
                                                           mProvisioning,
                                                           mBackupProperties, mChatBackupHelper,
                                                           mConfigAccessor,
                                                           mStoreAccessorProvider,
                                                           mVolumeManager);
    if(dateStr != null)
    {
      // The date parameter is read as epoch milliseconds: "1000" becomes one second after the Unix
      // epoch. A non-numeric value makes new Long throw NumberFormatException, so the method exits
      // before the operation is queued.
      date = new Date(new Long(dateStr));
      DateFormat df = DateUtils.createDateFormat();
      // The human-readable date is a formatted copy of the same instant. Both branches set it, so
      // the operation always has display text.
      op.setHumanDate(df.format(date));
    }
    else
    {
      // With no date, the text says "last available" while the Date set below stays null.
      op.setHumanDate("last available");
    }

    op.setAccountName(accountName);
    op.setItemId(itemId);
    op.setFolder(folderPath);

    // Unlike the orphans handler, there is no request parameter that overrides this path.
    op.setBackupPath(mBackupProperties.getBackupPath());
    op.setDeepRestore(deepRestore);

    op.setDate(date);
    // All setters run before queueing, so the manager receives a fully configured operation.
    Operation operation = new LegacyOperationProxy(op);
    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    // The id is read from the legacy object rather than from the proxy that was queued.
    response.put("operationId", op.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());

    resp.setResponse(response);
    resp.setOk();
    return resp;
  }

}
