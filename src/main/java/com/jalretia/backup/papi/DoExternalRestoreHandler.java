/*
 * Queues a restore from an external backup at dataPath. It creates a ZEExternalRestoreOperation
 * from the injected services, then reads the request parameters. From these it derives a display
 * date and the domain and account filters, and applies them through setters. The operation is
 * wrapped in a LegacyOperationProxy and queued. The response carries the restore's own UUID and
 * the current server.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.admin.settings.HazelcastRepairAfterRestore;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.notification.ZENotifier;
import com.jalretia.op.LegacyOperationProxy;
import com.jalretia.op.Operation;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.ZEExternalRestoreOperation;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.FSProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.VolumeManager;

public class DoExternalRestoreHandler extends ZEPAPIHandler
{
  private final MailboxManager                   mMailboxManager;
  private final Provisioning                     mProvisioning;
  private final StoreAccessorProvider            mStoreAccessorProvider;
  private final BackupProperties                 mBackupProperties;
  private final ChatBackupHelper                 mChatBackupHelper;
  private final OperationManager                 mOperationManager;
  private final PowerstoreProperties             mPowerstoreProperties;
  private final BlobMoverExceptionReceiver       mExceptionReceiver;
  private final ActivityManager                  mActivityManager;
  private final GzipStreamWrapper                mGzipStreamWrapper;
  private final FSProvider                       mFsProvider;
  private final ZENotifier                       mZeNotifier;
  private final ConfigAccessor                   mConfigAccessor;
  private final VolumeManager                    mVolumeManager;
  /**
   * Unlike the other fields this one is not final, though it is assigned only in the constructor.
   */
  private       HazelcastRepairAfterRestore      mHazelcastRepairAfterRestore;

  @Inject
  public DoExternalRestoreHandler(
      MailboxManager mailboxManager,
      Provisioning provisioning,
      StoreAccessorProvider storeAccessorProvider,
      BackupProperties backupProperties,
      ChatBackupHelper chatBackupHelper,
      OperationManager operationManager,
      PowerstoreProperties powerstoreProperties,
      ZENotifier zeNotifier,
      BlobMoverExceptionReceiver exceptionReceiver,
      ActivityManager activityManager,
      GzipStreamWrapper gzipStreamWrapper,
      FSProvider fsProvider,
      ConfigAccessor configAccessor,
      VolumeManager volumeManager,
      HazelcastRepairAfterRestore hazelcastRepairAfterRestore
  )
  {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mBackupProperties = backupProperties;
    mChatBackupHelper = chatBackupHelper;
    mOperationManager = operationManager;
    mPowerstoreProperties = powerstoreProperties;
    mZeNotifier = zeNotifier;
    mExceptionReceiver = exceptionReceiver;
    mActivityManager = activityManager;
    mGzipStreamWrapper = gzipStreamWrapper;
    mFsProvider = fsProvider;
    mConfigAccessor = configAccessor;
    mVolumeManager = volumeManager;
    mHazelcastRepairAfterRestore = hazelcastRepairAfterRestore;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // The operation is created before any parameter is read; every setting below is applied
    // through setters before it is queued.
    ZEExternalRestoreOperation restOp = new ZEExternalRestoreOperation(
        mMailboxManager,
        mActivityManager,
        context.getAuthAccount(),
        context.getOrigin(),
        mProvisioning,
        mStoreAccessorProvider,
        mBackupProperties,
        mPowerstoreProperties,
        mChatBackupHelper,
        mZeNotifier,
        mExceptionReceiver,
        mGzipStreamWrapper,
        mFsProvider,
        mConfigAccessor,
        mVolumeManager,
        mHazelcastRepairAfterRestore);

    String[] accountList = context.getArray("accountList");
    String[] domainList = context.getArray("domainList");
    String backupPath = context.getParameter("dataPath", mBackupProperties.getBackupPath());
    // A missing date defaults to the literal string "null", which is tested by string comparison
    // below, not against a Java null.
    String dateStr = context.getParameter("date", "null");
    Set<String> notificationMails = context.getSet("notificationMails");
    // filterDeleteAccount and skipSystemAccount default to true; the other skip flags, obeyHSM and
    // only_provisioning default to false.
    Boolean filterDeleted = context.getBoolean("filterDeleteAccount", true);
    Boolean skipSystemAccount = context.getBoolean("skipSystemAccount", true);
    Boolean skipAliases = context.getBoolean("skipAliases", false);
    Boolean skipDistList = context.getBoolean("skipDistList", false);
    Boolean skipCos = context.getBoolean("skipCos", false);
    Boolean skipAccountProvisioning = context.getBoolean("skipAccountProvisioning", false);
    boolean obeyHSM = context.getBoolean("obeyHSM", false);
    boolean onlyProvisioning = context.getBoolean("only_provisioning", false);
    // concurrentAccountsRestore defaults to 1 and max_file_size to -1.
    int concurrentAccountsRestore = context.getInteger("concurrentAccountsRestore", 1);
    int maxFileSize = context.getInteger("max_file_size", -1);

    restOp.setConcurrentAccountsRestore(concurrentAccountsRestore);
    restOp.setMaxFileSize(maxFileSize);

    // A given date is read as epoch milliseconds and used only to build the display date. A value
    // of "0", for example, formats the epoch start. A non-numeric value throws
    // NumberFormatException.
    if (!dateStr.equals("null"))
    {
      Date date = new Date(new Long(dateStr));
      DateFormat df = DateUtils.createDateFormat();
      restOp.setHumanDate(df.format(date));

    } else
    {
      restOp.setHumanDate("last available");
    }

    if (domainList.length == 0)
    {
      if (accountList.length > 0)
      {
        ArrayList<String> list = new ArrayList<>();

        for (String account : accountList)
        {
          String[] info = account.split("@", 2);
          if (info.length > 1)
            list.add(info[1]);
        }

        domainList = list.toArray(new String[list.size()]);
      } else
      {
        // No domains and no accounts leaves the domain filter null.
        domainList = null;
      }
    }

    // An empty derived list also ends as null. For example, accountList ["all"] yields no domain,
    // since "all" has no "@", so domainList becomes null.
    if (domainList == null || domainList.length == 0 || ZEArrayUtils.contains(domainList, "all"))
      domainList = null;

    // The account filter is cleared only after domains were derived from it. Moving this above the
    // derivation would stop "all" or empty account lists from reaching that step.
    if (accountList.length == 0 || ZEArrayUtils.contains(accountList, "all"))
      accountList = null;

    restOp.setSkipAliases(skipAliases);
    restOp.setSkipDistributionList(skipDistList);
    restOp.setSkipCos(skipCos);
    restOp.setSkipAccountProvisioning(skipAccountProvisioning);
    restOp.setSkipSystemAccount(skipSystemAccount);
    restOp.setFilterDeleteAccount(filterDeleted);
    restOp.setAdditionalNotificationEmails(notificationMails);
    restOp.setBackupPath(backupPath);
    restOp.setDomainNameList(domainList);
    restOp.setAccountNameList(accountList);
    // The date is always set to null here; the requested date only shapes the human-readable text
    // set earlier.
    restOp.setDate(null);
    // Each restore from this handler is marked as a user operation that must notify.
    restOp.setUserOperation(true);
    restOp.setMustNotify(true);
    restOp.setObeyHSM(obeyHSM);
    restOp.setRestoreOnlyProvisioning(onlyProvisioning);

    // The proxy is what gets queued; the id returned below is read from restOp, not the proxy.
    Operation operation = new LegacyOperationProxy(restOp);

    mOperationManager.queueOperation(operation);

    JSONObject response = new JSONObject();
    response.put("operationId", restOp.getUUId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}
