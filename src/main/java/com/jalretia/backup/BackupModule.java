/*
 * Wires the backup services together as a single Guice-managed module and keeps a set of "dirty"
 * account ids in memory. That set is saved to a "dirtyList" file under the backup path: it is
 * loaded in the constructor, saved on stop(), and changed through dirtAccount and cleanAccount.
 * startServerMode warns when the backup path has no stats file, starts the module starter, and can
 * queue a smart scan. execZxLink answers two link actions: one resolves an item id, the other
 * streams a file from the backup directory. Static helpers check whether a COS disables backup,
 * inspect lock files and read the scan and purge statistics.
 */
package com.jalretia.backup;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.jalretia.backup.papi.BackupPapiHandlerPopulator;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.backup.properties.BackupPropertyPopulator;
import com.jalretia.backup.services.BackupModuleSwitches;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.legacybackupstore.JSONExceptionHandlerTryToFixBackupFileFactory;
import com.jalretia.core.ReportManager;
import com.jalretia.lib.Error.UnknownActionError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleProperties;
import com.jalretia.lib.PapiHandlerProvider;
import com.jalretia.lib.PapiHandlerProviderMap;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.BackupModuleStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.licenses.MigLicense;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.op.ModuleName;
import com.jalretia.op.OperationManager;
import com.jalretia.op.backup.FilterDeletedAccountsFactory;
import com.jalretia.op.backup.FilterDeletedItemsFactory;
import com.jalretia.op.backup.OperationStopperFactory;
import com.jalretia.op.backup.ZimbraAccessorFactory;
import com.jalretia.op.backup.scan.ScanVisitorFactory;
import com.jalretia.op.backup.scan.SmartScanOperation;
import com.jalretia.op.policies.BackupOperationPolicyPopulator;
import com.jalretia.op.policies.OperationPolicyManager;
import com.jalretia.utils.FSProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ZimbraException;

@Singleton
public class BackupModule implements ZEModule, ZELinkAPI {

  private final BackupProperties               mBackupProperties;
  private final ZEBackupResourceManager        mResourceManager;
  private final ZEBackupRedologHandler         mRedologHandler;
  /**
   * Maps account id to true. A key's presence alone marks the account dirty. Every read and write
   * of the map inside this class's methods is wrapped in a lock on the map itself.
   */
  private final HashMap<String, Boolean>       mDirtyAccountsMap;
  private final ReportManager                  mReportManager;
  private final BackupChecker                  mBackupChecker;
  private final MailboxManager                 mMailboxManager;
  private final OperationStopperFactory        mOperationStopperFactory;
  private final LegacyBackupStoreProvider      mLegacyBackupStoreProvider;
  private final ZimbraAccessorFactory          mZimbraAccessorFactory;
  private final FilterDeletedAccountsFactory   mFilterDeletedAccountsFactory;
  private final FilterDeletedItemsFactory      mFilterDeletedItemsFactory;
  private final ScanVisitorFactory             mScanVisitorFactory;
  private final JSONExceptionHandlerTryToFixBackupFileFactory mJsonExceptionHandlerFactory;
  /**
   * One shared filesystem view rooted at "/", used by the static getBackupStats. Backup paths are
   * therefore resolved as absolute paths.
   */
  private static final FSProvider mFsProvider = new FSProvider(new BlockingFS(new AbsolutePath(
    "/")));


  public static final String MODULE_NAME = "ZxBackup";
  /**
   * Literal marker looked for in a COS's notes, which expands to "${ZxBackup_Disabled}".
   */
  public static final String DISABLED_COS = "${" + MODULE_NAME + "_Disabled}";
  /**
   * The same marker with $, { and } escaped, so it can be used as a regular expression that
   * matches that literal text.
   */
  public static final String DISABLED_COS_REGEXP = "\\$\\{" + MODULE_NAME + "_Disabled\\}";

  private final BackupModuleSwitches mModuleSwitches;
  private final LicenseManager       mLicenseManager;

  /**
   * Must be set before getInstance, getResourceManager or getRedologHandler are called, or they
   * fail on a null injector.
   */
  public static Injector sInjector;

  @Deprecated
  public static BackupModule getInstance()
  {
    return sInjector.getInstance(BackupModule.class);
  }

  @Override
  public boolean allowDelegatedAdmin()
  {
    return true;
  }

  @Override
  @NotNull
  public String getModuleName()
  {
    return MODULE_NAME;
  }

  @Deprecated
  public String getBackupPath()
  {
    // Reads the configured destination each time it is called, so a changed property takes effect
    // on the next call.
    return mBackupProperties.get("ZxBackup_DestPath").get();
  }

  @Deprecated
  public long getSpaceThreshold()
  {
    return mBackupProperties.get("ZxBackup_SpaceThreshold").getLong();
  }

  private final OperationManager mOperationManager;

  /**
   * HashMap.put returns the previous value, so the debug line is logged only when the account is
   * newly marked, not on repeat calls.
   */
  public void dirtAccount(String accountId)
  {
    Boolean last;
    synchronized (mDirtyAccountsMap) {
      last = mDirtyAccountsMap.put(accountId, true);
    }
    if (last == null) {
      ZELog.backup.debug(this, "Account set dirty: " + accountId);
    }
  }

  /**
   * Only key presence is checked; the stored Boolean value is never consulted.
   */
  public boolean isAccountDirty(String accountId)
  {
    synchronized (mDirtyAccountsMap) {
      if (mDirtyAccountsMap.containsKey(accountId)) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Backup counts as enabled unless the account's COS notes contain the marker. For example, notes
   * "vip ${ZxBackup_Disabled}" give false, while a missing COS or null notes give true.
   */
  public static boolean isBackupEnabled(Account account) throws ZimbraException
  {
    Cos cos = account.getCOS();

    if (cos == null || cos.getNotes() == null) {
      return true;
    } else {
      return !cos.getNotes().contains(DISABLED_COS);
    }
  }

  /**
   * Removing an id that is absent does nothing, but the info line is still logged.
   */
  public void cleanAccount(String accounId)
  {
    ZELog.backup.info(this, "cleanAccount: " + accounId);
    synchronized (mDirtyAccountsMap) {
      mDirtyAccountsMap.remove(accounId);
    }
  }

  @Inject
  public BackupModule(
    ZEBackupRedologHandler redologHandler,
    BackupModuleSwitches moduleSwitches,
    LicenseManager licenseManager,
    ZENotifier notifier,
    Provisioning provisioning,
    BackupProperties backupProperties,
    BackupPropertyPopulator backupPropertyPopulator,
    ZEBackupResourceManager backupResourceManager,
    ChatBackupHelper chatBackupHelper,
    BackupModuleStarter backupModuleStarter,
    ReportManager reportManager,
    OperationManager operationManager,
    OperationPolicyManager policyManager,
    BackupOperationPolicyPopulator operationPolicyPopulator,
    BackupPapiHandlerPopulator backupPapiHandlerPopulator,
    BackupChecker backupChecker,
    MailboxManager mailboxManager,
    OperationStopperFactory operationStopperFactory,
    LegacyBackupStoreProvider legacyBackupStoreProvider,
    ZimbraAccessorFactory zimbraAccessorFactory,
    FilterDeletedAccountsFactory filterDeletedAccountsFactory,
    FilterDeletedItemsFactory filterDeletedItemsFactory,
    ScanVisitorFactory scanVisitorFactory,
    JSONExceptionHandlerTryToFixBackupFileFactory jsonExceptionHandlerFactory
  )
  {
    mRedologHandler = redologHandler;
    mModuleSwitches = moduleSwitches;
    mLicenseManager = licenseManager;
    mProvisioning   = provisioning;
    mChatBackupHelper   = chatBackupHelper;
    mBackupModuleStarter = backupModuleStarter;
    mBackupChecker = backupChecker;
    mMailboxManager = mailboxManager;
    mOperationStopperFactory = operationStopperFactory;
    mLegacyBackupStoreProvider = legacyBackupStoreProvider;
    mZimbraAccessorFactory = zimbraAccessorFactory;
    mFilterDeletedAccountsFactory = filterDeletedAccountsFactory;
    mFilterDeletedItemsFactory = filterDeletedItemsFactory;
    mScanVisitorFactory = scanVisitorFactory;
    mJsonExceptionHandlerFactory = jsonExceptionHandlerFactory;
    // Must exist before loadDirtyList runs at the end of the constructor.
    mDirtyAccountsMap = new HashMap<>(16);

    mNotifier = notifier;

    mBackupProperties = backupProperties;
    // Populates the properties before loadDirtyList, because that method reads ZxBackup_DestPath
    // through getBackupPath.
    mBackupProperties.populate(backupPropertyPopulator);
    mResourceManager = backupResourceManager;
    mOperationManager = operationManager;

    mReportManager = reportManager;

    operationPolicyPopulator.populate(policyManager);
    // mPapiHandlerProviderMap is declared further down, but Java runs field initializers before
    // the constructor body, so it is already non-null here.
    backupPapiHandlerPopulator.populate(mPapiHandlerProviderMap);



    // Restores the dirty accounts saved by the last saveDirtyList call.
    loadDirtyList();
  }

  @NotNull
  @Override
  public PapiHandlerProvider getHandlerFactory()
  {
    return mPapiHandlerProviderMap;
  }

  private final PapiHandlerProviderMap mPapiHandlerProviderMap =
      new PapiHandlerProviderMap();

  public static ZEBackupResourceManager getResourceManager()
  {
    return getInstance().mResourceManager;
  }

  public ZEBackupRedologHandler getRedologHandler()
  {
    return getInstance().mRedologHandler;
  }

  /**
   * If the file is missing, its content is replaced only when readObject returns non-null. Any
   * exception, such as a bad cast or a corrupt file, leaves the map empty and is logged instead of
   * thrown.
   */
  private void loadDirtyList()
  {
    try {
      Object dirtyList = ZEUtils.readObject(new File(getBackupPath(), "dirtyList"));
      if (dirtyList != null) {
        // Clearing first makes the file's contents replace the map rather than merge into it.
        mDirtyAccountsMap.clear();
        mDirtyAccountsMap.putAll(((HashMap<String, Boolean>) dirtyList));
      }
    }
    catch (Exception ex)
    {
      ZELog.backup.warn(this,"Unable to load dirty list, corrupted?");
      ZELog.backup.debug(this,"dirty list exception: " + Utils.exceptionToString(ex));
    }
  }

  /**
   * An empty map writes nothing, so any file already on disk keeps its older contents. Write
   * failures are logged and swallowed.
   */
  public void saveDirtyList()
  {
    if (!mDirtyAccountsMap.isEmpty()) {
      try {
        File file = new File(getBackupPath(), "dirtyList");
        ZEUtils.writeObject(file, mDirtyAccountsMap);
      } catch (Exception ex) {
        ZELog.backup.info(this, "saveDirtyList Exception:" + Utils.exceptionToString(ex));
      }
    }
  }

  @Override
  public void startConsoleMode()
    throws ZxError
  {
  }

  @Override
  public void licenseChanged()
  {

  }

  @Override
  public boolean isEnabledOnMigMode()
  {
    return true;
  }

  @Override
  public void startServerMode()
    throws ZxError
  {
    // Under a MigLicense both the missing-path warning and the startup scan are skipped, but the
    // module starter still runs.
    boolean isMig = mLicenseManager.getLicense() instanceof MigLicense;

    if (mBackupProperties.isModuleEnabledOnStartup()) {
      // The warning is sent only when the module is licensed and the backup path has no
      // "backupstat" file, which may mean the storage is unmounted.
      if (!isMig &&
        mLicenseManager.getLicense().isModuleLicensed(MODULE_NAME) &&
        !isBackupInitialized(mBackupProperties.getBackupPath()))
      {
        mNotifier.notify(new ZESimpleNotification(
          NotificationGroup.BACKUP,
          ModuleName.BACKUP.getCommercialName() + ", Backup path not initialized",
          "Backup path not initialized: " +
            "your storage backup device could be unmounted",
          SeverityLevel.WARNING,
          "",
          new String[0]
        ));
      }

      // Runs even after the warning, so the module starts whether or not the path is initialized.
      mBackupModuleStarter.start();

      if (!isMig && mBackupProperties.doSyncOnStartup() && isBackupInitialized(getBackupPath())) {
        try {
          Account zimbra = mProvisioning.getZimbraUser();

          // A scan labelled "Initialization", requested as the zimbra user over all accounts
          // (empty exclusion set), reading the default legacy store. Its JSON exception handler is
          // told to continue after exceptions.
          SmartScanOperation scanOperation = new SmartScanOperation(
            mMailboxManager,
            mProvisioning,
            mOperationStopperFactory,
            mZimbraAccessorFactory,
            mLegacyBackupStoreProvider.getDefaultStoreAccessor(),
            new MostRecentDateSelector(),
            "Initialization",
            zimbra.getName(),
            Collections.<String>emptySet(),
            mFilterDeletedAccountsFactory,
            mFilterDeletedItemsFactory,
            mScanVisitorFactory,
            false,
            mJsonExceptionHandlerFactory.create(mLegacyBackupStoreProvider.getDefaultStoreAccessor()).setContinueAfterException(true),
            false
          );

          // Queued, not run inline, so startServerMode returns without waiting for the scan.
          mOperationManager.queueOperation(scanOperation);
        } catch (ZimbraException ex) {
          ZELog.backup.warn(this, "Backup startup exception: " + Utils.exceptionToString(ex));
        }
      }
    }
  }

  @Override
  public void stop()
    throws ZxError
  {
    // Saving happens before the switch is turned off, so dirty marks made up to this point are
    // persisted.
    saveDirtyList();
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  @Override
  public String getLoggerName()
  {
    return "Backup Module";
  }

  /**
   * Returns false only if the directory holds a file starting with "lock_" that is not this
   * server's own lock. For example, with files "lock_S" and "data" on server S the result is true,
   * while a "lock_T" file gives false.
   */
  public static boolean isLockOk(String backupfile)
  {
    String mylockfilename = "lock_" + ZEConfig.getCurrentServerId();
    String[] fileList = new File(backupfile).list();
    // File.list returns null for a missing path or a non-directory; the null check then ends the
    // loop and the method returns true.
    for (int n = 0; fileList != null && n < fileList.length; n++) {
      String filename = fileList[n];
      if (filename.startsWith("lock_")) {
        if (!filename.equals(mylockfilename)) {
          return false;
        }
      }
    }
    return true;
  }

  @Deprecated
  public static boolean isBackupInitialized(String backupPath)
  {
    // the backup path counts as initialized once its stats file exists
    return new File(backupPath, "backupstat").exists();
  }

  /**
   * Returns {"smartScan": ..., "purge": ...}, each read from its stats file under backupPath.
   */
  public static JSONObject getBackupStats(String backupPath)
  {
    JSONObject toRet = new JSONObject();

    JSONObject smartStats = null;
    try
    {
      smartStats = new ZEBackupStats(
        mFsProvider.getFile(
          new AbsolutePath(backupPath).addChild(ZEBackupStats.FILENAME_BACKUP_STAT)
        ),
        false
      ).getStatistics();
    }
    catch (Exception ex)
    {
      // When the scan stats cannot be read, firstScan and lastScan default to 0, so callers still
      // find both keys.
      smartStats = new JSONObject();
      try
      {
        smartStats = new JSONObject();
        smartStats.put("firstScan", 0);
        smartStats.put("lastScan", 0);
      }
      catch (Exception ignore) {}
    }

    JSONObject purgeStats = null;
    try
    {
      purgeStats = new ZEBackupStats(
        mFsProvider.getFile(
          new AbsolutePath(backupPath).addChild(ZEBackupStats.FILENAME_PURGE_STAT)
        ),
        false
      ).getStatistics();
    }
    catch (Exception ignore)
    {
      // Unreadable purge stats become an empty object, not null.
      purgeStats = new JSONObject();
    }

    toRet.put("smartScan", smartStats);
    toRet.put("purge", purgeStats);

    return toRet;
  }

  /***********************************************************
   * ZELINK COMMANDS
   ***********************************************************/
  @Override
  public void execZxLink(ZELinkStream stream, JSONObject request)
    throws Exception
  {

    // A missing "action" key makes getString throw before any reply is written.
    String action = request.getString("action");
    JSONObject header = new JSONObject();
    ZELog.backup.debug(this, "execZxLink: " + action);

    if (action.equals("resolveItemId")) {

      String accountId = request.getString("accountId");
      String zimbraId = request.getString("zimbraId");
      int itemId = request.getInt("itemId");

      // The map is loaded from the current backup path for the requested account on each call. A
      // missing entry still yields ok=true with found=false.
      ZEBackupMap map = new ZEBackupMap(getBackupPath(), accountId);

      if (map.has(zimbraId, itemId)) {
        header.put("ok", true);
        header.put("found", true);
        header.put("resolvedId", map.resolve(zimbraId, itemId));
      } else {
        header.put("ok", true);
        header.put("found", false);
      }

      stream.writeHeader(header);

    } else if (action.equals("getBackupFile")) {

      String filename = request.getString("filename");

      // The requested filename is resolved against the backup directory and then checked in order:
      // containment, existence, readability. Only the first check that fails is reported.
      File backupDir = new File(getBackupPath());
      File backupFile = new File(backupDir, filename);

      String backupDirPath = backupDir.getCanonicalPath();
      // The trailing separator stops a sibling directory from passing the prefix test. For
      // example, "/bk2/x" starts with "/bk" but not with "/bk/".
      if (!backupDirPath.endsWith(File.separator)) {
        backupDirPath += File.separator;
      }

      // Canonical paths resolve ".." and symbolic links, so a name like "../etc/x" lands outside
      // the directory and is refused.
      if (!backupFile.getCanonicalPath().startsWith(backupDirPath)) {
        header.put("error", "path not a subfolder of backup directory");
        header.put("ok", false);
        header.put("nested", false);
        stream.writeHeader(header);

        ZELog.backup.info(this, "getBackupFile: path not a subfolder of backup directory: "
            + backupFile.getAbsolutePath());
      } else if (!backupFile.exists()) {
        header.put("error", "file doesn't exists");
        header.put("ok", false);
        header.put("nested", false);
        stream.writeHeader(header);

        ZELog.backup.info(this, "getBackupFile: file doesn't exists: "
            + backupFile.getAbsolutePath());
      } else if (!backupFile.canRead()) {
        header.put("error", "no read access");
        header.put("ok", false);
        header.put("nested", false);
        stream.writeHeader(header);

        ZELog.backup.info(this, "getBackupFile: no read access: " + backupFile.getAbsolutePath());

      } else {

        ZELog.backup.debug(this, "getBackupFile: sending file: " + backupFile.getAbsolutePath());

        // Opened only after all three checks pass; the finally block closes it even if writing the
        // header or the stream throws.
        FileInputStream inputStream = new FileInputStream(backupFile);

        try {
          header.put("ok", true);
          header.put("nested", false);
          header.put("fileId", 1);
          stream.writeHeader(header);
          // The stream id 1 must match the "fileId" sent in the header just before it.
          stream.writeStream(1, inputStream);
        } finally {
          inputStream.close();
        }

      }

    } else {
      // Any action other than the two above is rejected with UnknownActionError.
      throw new UnknownActionError(action);
    }

  }

  public boolean isFileSystemCaseSensitive(String path)
  {
    // By default the result may come from the checker's cache.
    return isFileSystemCaseSensitive(path, true);
  }

  public boolean isFileSystemCaseSensitive(String path, boolean useCache)
  {
    return mBackupChecker.isFileSystemCaseSensitive(path, useCache);
  }

  private final ChatBackupHelper mChatBackupHelper;

  @Override
  public PapiHandlerProviderMap getHandlerProvider()
  {
    return mPapiHandlerProviderMap;
  }

  @Override
  public ModuleProperties getModuleProperties()
  {
    return mBackupProperties;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider()
  {
    return mModuleSwitches;
  }

  final private ZENotifier mNotifier;

  /**
   * Set only in the constructor, like the final fields, though it is not declared final.
   */
  private Provisioning                    mProvisioning;

  private final BackupModuleStarter mBackupModuleStarter;
}
