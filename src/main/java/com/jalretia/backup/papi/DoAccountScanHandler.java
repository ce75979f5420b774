/*
 * Starts a scan of one account's backup data: it reads the request parameters, checks that the
 * backup path exists and is writable, resolves the account by name, then builds an
 * AccountScanOperation and hands it to the OperationManager queue. Validation failures come back
 * as encoded error responses rather than thrown exceptions. On success the reply carries the new
 * operation's id and the current server, not scan results.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.Error.PathDoesNotExistsAndCannotCreateError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToWriteOnFolderError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.scan.AccountScanOperation;
import com.jalretia.op.backup.scan.AccountScanOperationFactory;

import java.io.File;
import java.util.Set;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class DoAccountScanHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final BackupProperties mBackupProperties;
  private final OperationManager mOperationManager;
  private final AccountScanOperationFactory mAccountScanOperationFactory;

  @Inject
  public DoAccountScanHandler(
      Provisioning provisioning, BackupProperties backupProperties,
      OperationManager operationManager,
      AccountScanOperationFactory accountScanOperationFactory
                             )
  {
    mProvisioning = provisioning;
    mBackupProperties = backupProperties;
    mOperationManager = operationManager;
    mAccountScanOperationFactory = accountScanOperationFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // dataPath falls back to the configured backup path when the request leaves it out; deep
    // defaults to false.
    String backupPath = context.getParameter("dataPath",mBackupProperties.getBackupPath());
    Set<String> notificationMails = context.getSet("notificationMails");
    String accountName = context.getParameter("accountName");
    boolean deep = context.getBoolean("deep", false);

    File backupFile = new File(backupPath);
    // The path is only tested here, not created; a missing path reports the existence error and
    // skips the write test.
    if (!backupFile.exists())
    {
      return encodeError(new PathDoesNotExistsAndCannotCreateError(backupPath));
    }
    if (!backupFile.canWrite())
    {
      return encodeError(new UnableToWriteOnFolderError(backupPath));
    }

    Account account;
    try
    {
      // A lookup that throws and one that returns null both end in the same
      // UnableToFindAccountError, so callers cannot tell the two cases apart.
      account = mProvisioning.getAccountByName(accountName);
    }
    catch(Exception ex)
    {
      return encodeError(new UnableToFindAccountError(accountName));
    }

    if (account == null)
    {
      return encodeError(new UnableToFindAccountError(accountName));
    }

    // The scan is tied to the account's id rather than its name, and records the request origin
    // and the authenticated account's name.
    AccountScanOperation accountScanOperation = mAccountScanOperationFactory.create(
        context.getOrigin(),
        context.getAuthAccount().getName(),
        account.getId(),
        deep,
        notificationMails,
        true
    );
    mOperationManager.queueOperation(accountScanOperation);

    JSONObject response = new JSONObject();
    response.put("operationId",accountScanOperation.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    resp.json().put("response", response);
    resp.setOk();

    return resp;
  }
}
