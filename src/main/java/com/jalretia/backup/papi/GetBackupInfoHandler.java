/*
 * Reports the state of a backup store. It picks the default store accessor, or one built for the
 * given dataPath, and reads its existence, readability, validity, emptiness, writability, lock and
 * case-sensitivity flags. It then attaches scan and purge statistics under "backupStat".
 * needsModuleEnabled is overridden to return false.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.StoreInfo;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;

import org.openzal.zal.Utils;

public class GetBackupInfoHandler extends ZEPAPIHandler
{
  private final LegacyBackupStoreProvider mStoreProvider;

  @Inject
  public GetBackupInfoHandler(
    LegacyBackupStoreProvider storeProvider
  )
  {
    mStoreProvider = storeProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String backupPath = context.getParameter("dataPath", "");

    BackupStoreReadOnlyAccessor storeAccessor;

    if (backupPath.isEmpty())
    {
      storeAccessor = mStoreProvider.getDefaultStoreAccessor();
    }
    else
    {
      storeAccessor = mStoreProvider.buildCustomStoreAccessor(backupPath);
    }

    StoreInfo storeInfo = storeAccessor.getInfo();

    JSONObject obj = new JSONObject();
    // Each syncAndGet waits for its result, so the flags are fetched one after another in this
    // order.
    boolean exists = storeInfo.exists().syncAndGet();
    boolean readable = storeInfo.isReadable().syncAndGet();
    boolean valid = storeInfo.isValid().syncAndGet();
    boolean empty = storeInfo.isEmpty().syncAndGet();
    boolean writable = storeInfo.isWritable().syncAndGet();
    boolean lockok = storeInfo.isLockOk().syncAndGet();
    boolean caseSensitive = storeInfo.isCaseSensitive().syncAndGet();

    JSONObject statistics = new JSONObject();

    // Each statistic has its own try, so a failure in one still lets the other through; a failure
    // is only logged and leaves its key out.
    try
    {
      statistics.put("scan", new JSONObject(storeAccessor.readScanStatistics().getContainer().getPrivateMap()));
    }
    catch(Exception e)
    {
      ZELog.backup.warn(Utils.exceptionToString(e));
    }

    try
    {
      statistics.put("purge", new JSONObject(storeAccessor.readPurgeStatistics().getContainer().getPrivateMap()));
    }
    catch(Exception e)
    {
      ZELog.backup.warn(Utils.exceptionToString(e));
    }

    obj.put("exists", exists);
    obj.put("readable", readable);
    obj.put("valid", valid);
    obj.put("empty", empty);
    obj.put("lockok", lockok);
    obj.put("writable", writable);
    obj.put("caseSensitive", caseSensitive);
    obj.put("backupStat", statistics);
    // The path is echoed as given, so it is an empty string when the default store was used.
    obj.put("dataPath", backupPath);

    resp.json().put("response", obj);

    resp.setOk();
    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
