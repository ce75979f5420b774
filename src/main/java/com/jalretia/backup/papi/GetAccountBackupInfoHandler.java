/*
 * Returns backup statistics for one account through an admin API call. It first confirms the
 * backup store is initialized, then checks that the account parameter is a single path component,
 * reads that account's stats file under the backup path, and places the statistics under
 * response.backupStats. Read failures become an error response, while an uninitialized store is
 * thrown. Delegated admins pass only if they administer the account's domain.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.backup.BackupChecker;
import com.jalretia.backup.ZEBackupStats;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.Error.BackupNotInitializedHandlerError;
import com.jalretia.lib.Error.UnableToReadBackupStatsError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.utils.FSProvider;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class GetAccountBackupInfoHandler extends ZEPAPIHandler
{
  private final BackupProperties mBackupProperties;
  private final BackupChecker mBackupChecker;
  private final FSProvider mFsProvider;
  private final Provisioning mProvisioning;

  @Inject
  public GetAccountBackupInfoHandler(
      BackupProperties backupProperties,
      BackupChecker backupChecker,
      FSProvider fsProvider,
      Provisioning provisioning) {
    mBackupProperties = backupProperties;
    mBackupChecker = backupChecker;
    mFsProvider = fsProvider;
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String account = context.getParameter("account");
    JSONObject obj = new JSONObject();

    // This check runs before the try block, so its error is thrown to the caller instead of being
    // turned into the stats-read error below.
    if (!mBackupChecker.isBackupInitialized(mBackupProperties.getBackupPath())) {
      throw new BackupNotInitializedHandlerError();
    }

    try {
      // This keeps the name from leaving the accounts folder. For example, "../x" fails here, and
      // the catch block reports it as unreadable stats.
      if (!isSingleFolderName(account)) {
        throw new IllegalArgumentException(account);
      }

      // The file read is <backupPath>/accounts/<account>/<stats filename>.
      ZEBackupStats sts = new ZEBackupStats(
          mFsProvider.getFile(
              new AbsolutePath(mBackupProperties.getBackupPath())
              .addChild("accounts")
              .addChild(account)
              .addChild(ZEBackupStats.FILENAME_BACKUP_STAT)),
          false);
      obj.put("backupStats", sts.getStatistics());
      resp.json().put("response", obj);
      resp.setOk();
    }
    catch(Exception e)
    {
      // Any exception in the try block, including the rejected name, ends here. The method still
      // returns a response, carrying UnableToReadBackupStatsError.
      ZELog.backup.err("Could not find backup statistics of account " + account);
      encodeError(resp, new UnableToReadBackupStatsError(account));
    }

    return resp;
  }

  private static boolean isSingleFolderName(String name)
  {
    return name != null
        && !name.isEmpty()
        && !name.equals(".")
        && !name.equals("..")
        && name.indexOf('/') < 0
        && name.indexOf('\\') < 0
        && name.indexOf('\0') < 0;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // A missing parameter becomes "", and an account that isn't found denies access.
    Account account = mProvisioning.getAccountById(context.getParameter("account", ""));
    return account != null
        && ZxAdminUtils.isUserDomainAdmin(context.getAuthAccount(), account.getDomainName(), ZxAdminUtils.getDelegatedAdminInfo(mProvisioning));
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
