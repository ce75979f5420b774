/*
 * Starts a coherency check over a backup directory. It first confirms that the directory exists,
 * then builds a CoherencyCheck from the request's accounts, notification addresses and the
 * checkZimbra and fixBackup flags. It queues the check and returns its id, the current server and
 * a ready-made monitor command. A missing directory throws before anything is created or queued.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.Error.PathDoesNotExistsError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.coherency.CoherencyCheck;
import com.jalretia.op.backup.coherency.CoherencyCheckFactory;

import java.util.Set;

public class DoCoherencyCheckHandler extends ZEPAPIHandler
{
  private final BackupProperties      mBackupProperties;
  private final OperationManager mOperationManager;
  private final CoherencyCheckFactory mCoherencyCheckFactory;

  @Inject
  public DoCoherencyCheckHandler(
      BackupProperties backupProperties,
      OperationManager operationManager,
      CoherencyCheckFactory coherencyCheckFactory)
  {
    mBackupProperties = backupProperties;
    mOperationManager = operationManager;
    mCoherencyCheckFactory = coherencyCheckFactory;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // dataPath falls back to the configured backup path when the request omits it.
    String backupPath = context.getParameter("dataPath", mBackupProperties.getBackupPath());
    Set<String> accountList = context.getSet("accountList");
    // checkZimbra and fixBackup both default to false.
    boolean checkZimbra = context.getBoolean("checkZimbra", false);
    boolean fixBackup = context.getBoolean("fixBackup", false);

    // The path is made relative to a BlockingFS rooted at "/", so "/opt/backup" resolves as
    // "opt/backup" under that root.
    Directory directory = new BlockingFS(new AbsolutePath("/")).getRoot().resolveDirectory(new AbsolutePath(backupPath).toRelative());
    // syncAndGet blocks until the existence check finishes; the method throws rather than encoding
    // an error, so no operation is queued.
    if(!directory.exists().syncAndGet())
    {
      throw new PathDoesNotExistsError(backupPath);
    }

    // Without an authenticated account, the requester name passed to the check is "zimbra".
    CoherencyCheck coherencyCheck = mCoherencyCheckFactory.create(
        context.getOrigin(),
        context.getAuthAccount() == null ? "zimbra" : context.getAuthAccount().getName(),
        backupPath,
        accountList,
        context.getSet("notificationMails"),
        checkZimbra,
        fixBackup
    );

    mOperationManager.queueOperation(coherencyCheck);

    JSONObject response = new JSONObject();
    response.put("operationId", coherencyCheck.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    // The monitor command embeds the same id reported under operationId, so it can be copied
    // straight into the CLI.
    response.put("monitorCommand", "zxsuite backup monitor " + coherencyCheck.getOperationInfo().getId().toString());
    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
