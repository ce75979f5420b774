/*
 * Queues an export that copies data from the live mail server into a backup store at dataPath. The
 * source accessor comes from the Zimbra accessor factory. The destination accessor is built for
 * that path with a space threshold taken from the request or, failing that, from BackupProperties.
 * Domain filter, skip flag and read-error threshold are set on the ExportOperation before queuing.
 * The response reports the id, server, a monitor command and the operation's log path.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.SpaceThresholdProvider;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.ExportOperation;
import com.jalretia.op.backup.ZimbraAccessorFactory;

import java.util.Collections;
import java.util.Set;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class DoExportHandler extends ZEPAPIHandler
{
  private final BackupProperties            mBackupProperties;
  private final Provisioning                mProvisioning;
  private final OperationManager            mOperationManager;
  private final MailboxManager              mMailboxManager;

  private final ZimbraAccessorFactory       mZimbraAccessorFactory;
  private final LegacyBackupStoreProvider   mLegacyBackupStoreProvider;

  @Inject
  public DoExportHandler(
        BackupProperties backupProperties,
        Provisioning provisioning,
        OperationManager operationManager,
        MailboxManager mailboxManager,
        ZimbraAccessorFactory zimbraAccessorFactory,
        LegacyBackupStoreProvider legacyBackupStoreProvider
  )
  {
    mBackupProperties = backupProperties;
    mProvisioning = provisioning;
    mOperationManager = operationManager;
    mMailboxManager = mailboxManager;
    mZimbraAccessorFactory = zimbraAccessorFactory;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // Unlike the other handlers, dataPath has no default here.
    String backupPath = context.getParameter("dataPath");

    // When spaceThreshold is given, an anonymous provider returns it in MB; a request with 500,
    // for example, makes getSpaceThresholdInMb return 500. Otherwise BackupProperties itself acts
    // as the provider.
    Long spaceThreshold = context.getLong("spaceThreshold", null);
    SpaceThresholdProvider spaceThresholdProvider = mBackupProperties;
    if(spaceThreshold != null) {
      spaceThresholdProvider = new SpaceThresholdProvider() {
        @Override
        public long getSpaceThresholdInMb() {
          return spaceThreshold;
        }
      };
    }
    BackupStoreAccessor destinationAccessor = mLegacyBackupStoreProvider.buildCustomStoreAccessor(backupPath, spaceThresholdProvider);
    BackupStoreReadOnlyAccessor sourceAccessor = mZimbraAccessorFactory.createZimbraAccessor();
    Set<String> domainList = context.getSet("domainList");

    // readErrorThreshold defaults to 100 and skipItems to false.
    Integer readErrorThreshold = context.getInteger("readErrorThreshold", 100);
    boolean skipItems = context.getBoolean("skipItems", false);

    // If "all" appears anywhere, the whole list becomes an empty set, dropping any other domains
    // listed with it: {"all","a.com"} becomes {}.
    if(domainList.contains("all")) {
      domainList = Collections.emptySet();
    }

    ExportOperation op = new ExportOperation(
        sourceAccessor,
        destinationAccessor,
        context.getOrigin(),
        context.getAuthAccount() == null ? "zimbra" : context.getAuthAccount().getName(),
        context.getSet("notificationMails"),
        mMailboxManager,
        mProvisioning);
    // All setters run before queueOperation, so the operation is fully configured before it can
    // start.
    op.setSkipItems(skipItems);
    op.setDomainList(domainList);
    op.setReadErrorThreshold(readErrorThreshold);

    mOperationManager.queueOperation(op);

    // When license-mode is "zxmig", the monitor command uses the migration CLI; if the setting is
    // unset, the mode defaults to "jalretia".
    String cliBaseCommand = ZEConfig.get("license-mode", "jalretia").equals("zxmig") ? "zxmig migration " : "zxsuite backup ";
    JSONObject response = new JSONObject();
    response.put("operationId", op.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", cliBaseCommand + "monitor " + op.getOperationInfo().getId().toString());
    // The log path is derived from the same operation info as the id.
    response.put("log path", ZELogWriterOperation.getLogPath(op.getOperationInfo()));
    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
