/*
 * Restores an external backup onto the current server in ordered phases. It checks the backup
 * directory and reads the recorded server version, then selects backup accounts with the deleted,
 * system, name and domain filters. It restores the server layout, creates or reuses destination
 * accounts while recording old-to-new ids in an id map, and restores account attributes. A last
 * layout pass follows, then common items are restored through a bounded consumer queue and shared
 * items and post-item account data are restored one account at a time. Progress counters in the
 * operation context feed feedback() and the progress template. Nested finally blocks unlock
 * mailbox monitoring, close backup accounts and flush the id map.
 */
package com.jalretia.op.backup;

import com.jalretia.admin.settings.HazelcastRepairAfterRestore;
import com.jalretia.backup.BackupModule;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.ZEBItem;
import com.jalretia.backup.ZEBackupExtMap;
import com.jalretia.backup.ZEBackupServer;
import com.jalretia.backup.ZEBackupStats;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.core.CoreModule;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.IncompleteBackupError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindBackupFilesError;
import com.jalretia.lib.Error.UnableToInitializeHSMError;
import com.jalretia.lib.Error.UnableToReadBackupInfoError;
import com.jalretia.lib.Error.UnableToReadDirectoryError;
import com.jalretia.lib.Error.UnableToWriteOnFolderError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZERedologNotifier;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ConsumerQueue;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.GzipStreamWrapper;
import com.jalretia.notification.ZENotifier;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.op.StubUpdateOperationStats;
import com.jalretia.op.UpdateLegacyOperationStats;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.powerstore.StubVolumeSpaceLeftAudit;
import com.jalretia.powerstore.VolumeSpaceLeftAudit;
import com.jalretia.powerstore.hsm.BlobMoverExceptionReceiver;
import com.jalretia.powerstore.hsm.HSMBlobMover;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.FSProvider;
import com.jalretia.utils.TextUtils;
import com.jalretia.utils.JalretiaVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.openzal.zal.Account;
import org.openzal.zal.CacheEntryType;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.Utils;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.ZalBuildInfo;
import org.openzal.zal.ZalVersion;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Parameters, context, notes, warning and error counts, the id map and the HSM flag used here are
 * reached through the ZERestoreOperation superclass calls; this class adds the external-backup
 * flow and its notifications.
 */
public class ZEExternalRestoreOperation extends ZERestoreOperation {

    public static final String OPERATION_NAME = "ExternalRestore";
    public static final String KEY_SKIPPED_SHAREINFO = "skippedShareInfo";
    public static final String KEY_FILTER_DELETED_ACCOUNT = "filterDeleteAccount";
    public static final String KEY_SKIP_SYSTEM_ACCOUNT = "skipSystemAccount";
    public static final String KEY_SKIP_DIST_LIST = "skipDistList";
    public static final String KEY_SKIP_COS = "skipCos";
    public static final String KEY_SKIP_ACCOUNT_PROVISIONING = "skipAccountProvisioning";
    public static final String KEY_ONLY_PROVISIONING = "onlyProvisioning";
    /**
     * Stored as a parameter by setConcurrentAccountsRestore, but the consumer queue reads the two
     * int fields below, not this parameter.
     */
    public static final String KEY_CONCURRENT_ACCOUNTS_RESTORE = "ConcurrentAccountsRestore";
    public static final String KEY_MAX_FILE_SIZE = "maxFileSize";
    /**
     * With the default of 1, common items are restored by one consumer and the queue holds at most
     * 2 pending accounts.
     */
    public final static int DEFAULT_CONCURRENT_ACCOUNTS_RESTORE = 1;
    /**
     * Each ${...} placeholder names a key that feedback() puts in its map, so a new placeholder
     * needs a matching put there, and a renamed counter must be renamed in both places.
     */
    public static final String sProgressTemplate = " -- \n" +
                                            " Operation log path:                           ${none,operationLogPath}\n" +
                                            " Warnings/Errors:                              ${0,warningCount}/${0,errorCount}\n" +
                                            " Restored Accounts(only attributes):           ${0,numAccountsRestoredPhase1}/${??,numTotalAccounts}\n" +
                                            " Restored Accounts(common items):              ${0,numAccountsRestoredPhase2}/${??,numTotalAccounts}\n" +
                                            " Restored Accounts(only shared & datasources): ${0,numAccountsRestoredPhase3}/${??,numTotalAccounts}\n" +
                                            " Current Account:                              ${,currentAccount}\n" +
                                            " Restored/Skipped Items:                       ${0,numItemsRestored}/${0,numItemsSkipped}\n" +
                                            " Unrestored Items:                             ${0,numUnrestorableItems}\n";
    private final MailboxManager      mMailboxManager;
    private final ActivityManager     mActivityManager;
    private final Provisioning        mProvisioning;
    private final StoreAccessorProvider mStoreAccessorProvider;
    private final PowerstoreProperties mPowerstoreProperties;
    private final ZENotifier mZeNotifier;
    /**
     * Handed only to the HSMBlobMover built in doOperation, which reports its blob-move failures
     * here.
     */
    private final BlobMoverExceptionReceiver mExceptionReceiver;
    private final GzipStreamWrapper         mGzipStreamWrapper;
    private final FSProvider                mFsProvider;
    private final HazelcastRepairAfterRestore mHazelcastRepairAfterRestore;
    /**
     * Always a StubUpdateOperationStats instance, passed on to the HSMBlobMover.
     */
    private final UpdateLegacyOperationStats mUpdateOperationStats;
    /**
     * Consumer count for the item-restore queue; read once, when doOperation creates the queue.
     */
    private int                  mConcurrentAccountsRestore;
    /**
     * Queue capacity, kept at twice the consumer count by the constructor and by
     * setConcurrentAccountsRestore; e.g. 4 consumers give room for 8 queued accounts.
     */
    private int                  mQueuedAccountsRestore;

    public ZEExternalRestoreOperation(
        MailboxManager mailboxManager,
        ActivityManager activityManager,
        Account requester,
        String origin,
        Provisioning provisioning,
        StoreAccessorProvider storeAccessorProvider,
        BackupProperties backupProperties,
        PowerstoreProperties powerstoreProperties,
        ChatBackupHelper chatHelper,
        ZENotifier zeNotifier, BlobMoverExceptionReceiver exceptionReceiver, GzipStreamWrapper gzipStreamWrapper, FSProvider fsProvider, ConfigAccessor configAccessor, VolumeManager volumeManager, HazelcastRepairAfterRestore hazelcastRepairAfterRestore)
    {
      // The superclass receives the operation name used as its identifier and "External Restore"
      // as its display description, which the notifications show through getDescName().
      super(requester, origin, OPERATION_NAME, "External Restore", provisioning, backupProperties, chatHelper, configAccessor, storeAccessorProvider, volumeManager);

      mMailboxManager = mailboxManager;
      mActivityManager = activityManager;
      mProvisioning = provisioning;
      mStoreAccessorProvider = storeAccessorProvider;
      mPowerstoreProperties = powerstoreProperties;
      mZeNotifier = zeNotifier;
      mExceptionReceiver = exceptionReceiver;
      mGzipStreamWrapper = gzipStreamWrapper;
      mFsProvider = fsProvider;
      mHazelcastRepairAfterRestore = hazelcastRepairAfterRestore;
      mUpdateOperationStats = new StubUpdateOperationStats();
      mConcurrentAccountsRestore = DEFAULT_CONCURRENT_ACCOUNTS_RESTORE;
      // Starts at DEFAULT_CONCURRENT_ACCOUNTS_RESTORE * 2 = 2.
      mQueuedAccountsRestore = mConcurrentAccountsRestore * 2;
    }

    public void setRestoreOnlyProvisioning(boolean state)
    {
        // When true, doOperation restores accounts and layout but skips chat buddies, the
        // common-item phase and the shared-item restore.
        setParameter(KEY_ONLY_PROVISIONING, state);
    }

    public boolean restoreOnlyProvisioning()
    {
        // Defaults to false; the cast requires the stored value to be a Boolean.
        return (Boolean) getParameter(KEY_ONLY_PROVISIONING, false);
    }

    public void setFilterDeleteAccount(Boolean filterDeleteAccount)
    {
        setParameter(KEY_FILTER_DELETED_ACCOUNT, filterDeleteAccount);
    }

    public boolean getFilterDeleteAccount()
    {
        // Defaults to true, so deleted backup accounts are skipped unless the parameter is
        // explicitly set to false.
        return (Boolean) getParameter(KEY_FILTER_DELETED_ACCOUNT, true);
    }

    public void setSkipSystemAccount(Boolean skipSystemAccount)
    {
        setParameter(KEY_SKIP_SYSTEM_ACCOUNT, skipSystemAccount);
    }

    public boolean getSkipSystemAccount()
    {
        // Defaults to false; when true, backup accounts reporting isSystemResource() are skipped
        // during selection.
        return (Boolean) getParameter(KEY_SKIP_SYSTEM_ACCOUNT, false);
    }

    public void setSkipDistributionList(Boolean skipDistList)
    {
        setParameter(KEY_SKIP_DIST_LIST, skipDistList);
    }

    public boolean getSkipDistributionList()
    {
        // Defaults to false; doOperation does not read this itself, so its effect comes from code
        // that receives this operation.
        return (Boolean) getParameter(KEY_SKIP_DIST_LIST, false);
    }

    public void setSkipCos(Boolean skipCos)
    {
        setParameter(KEY_SKIP_COS, skipCos);
    }

    public boolean getSkipCos()
    {
        // Defaults to false; like the distribution-list flag, it is read outside doOperation.
        return (Boolean) getParameter(KEY_SKIP_COS, false);
    }

    protected String getFeedbackTemplate()
    {
        return sProgressTemplate;
    }

    /**
     * Places the operation in the backup, import and external groups at once.
     */
    public OperationGroupSet getOperationGroups() {
        return new OperationGroupSet(OperationGroup.BACKUP,
                                     OperationGroup.IMPORT,
                                     OperationGroup.EXTERNAL);
    }


    /**
     * Builds the start notification. Its severity comes from
     * getOperationCompletedNotificationLevel(), unlike the other two notifications, which always
     * use INFORMATION.
     */
    public Notification ntOperationStarted(boolean debugInfo) {
        String subject = getCommercialModuleName() + " Notification, " + getDescName()
                + " started.";
        String text = "This is an automated notification from "
                + getModuleName() + " about " + getDescName() + ".\n\nOperation "
                + getDescName() + " Started.\n";
        text += "\n";
        text += "Operation Id: " + getUUId().toString() + "\n";
        text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
        // dedicatedLog() always returns true in this class, so the log path line is always present
        // here.
        if (dedicatedLog()) {
            text += "Operation Log path: "
                    + ZELogWriterOperation.getLogPath(this) + "\n";
        }
        text += "Monitor Command: " + getMonitorCommand() + "\n";
        text += "\n";
        text += getOperationInfo();

        // Parameters and context are dumped only when the caller asks for debug info.
        if (debugInfo) {
            text += "- debug info -\n";
            text += " -- parameters --\n";
            text += TextUtils.dumpMap(getParametersMap());
            text += " -- context --\n";
            text += TextUtils.dumpMap(getContext().getMap());
        }

        return new ZESimpleNotification(
                getNotificationGroup(), subject, text, getOperationCompletedNotificationLevel(),
                getUUId().toString(), additionalNotificationEmails()
        );
    }

    /**
     * Builds the completion notification from counters and context sets filled during doOperation.
     * Its debug section is appended unconditionally, whatever debugInfo says.
     */
    public Notification ntOperationCompleted(boolean debugInfo, long completedTime) {
        String subject = getCommercialModuleName() + " Notification, " + getDescName()
                + " completed.";
        String text = "This is an automated notification from "
                + getModuleName() + " about " + getDescName() + ".\n\nOperation "
                + getDescName() + " Completed.\n";
        text += "\n";
        text += "Operation Id: " + getUUId().toString() + "\n";
        text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
        text += "Operation Log path: "
                + ZELogWriterOperation.getLogPath(this) + "\n";
        text += addDurationInfo(completedTime);
        text += "\n";
        text += getOperationInfo();

        // Lists restored admin accounts, capped by objectToString at 128, when the set is non-null
        // and non-empty.
        Set<String> restoreAdminList = getRestoredAdmin();
        if (restoreAdminList != null && !restoreAdminList.isEmpty()) {
            text += "\n";
            text += "Warning: the following admin accounts have been restored: ";
            text += TextUtils.objectToString(restoreAdminList, 128);
            text += "\n";
        }

        text += getDigestWarningString();

        // The section appears whenever the context returns a skipped-share set, which
        // addSkippedShareInfo fills per distribution list name.
        if (getSkippedShareInfo() != null) {
            Set<String> skippedShareInfo = getSkippedShareInfo();
            text += "\n";
            text += "ShareInfos have not been restored for the "
                    + "following Distribution Lists:\n";
            text += TextUtils.objectToString(skippedShareInfo, 128) + "\n";
            text += "To notify shared items to new members of the "
                    + "distribution list, please publish again such shares "
                    + "(From the Zimbra Administration Console: "
                    + "Distribution List --> Edit -- > Shares --> "
                    + "Publish Shares)\n";
            text += "This feature will be available soon\n";
            text += "\n";
        }

        text += "\n";
        text += "Warnings: " + getWarningCount() + "\n";
        text += "Errors: " + getErrorCount() + "\n";

        text += "\n";
        text += getRestoreStats();

        // Printed only when the superclass returns a non-null set of ignored LDAP attributes.
        Set<String> ignoredLdapAttributes = getIngoredLdapAttributes();
        if (ignoredLdapAttributes != null) {
            text += "\n";
            text += "- ignored ldap attributes -\n";
            text += TextUtils.objectToString(ignoredLdapAttributes, 128) + "\n";
            text += "\n";
        }

        if (getNotes() != null && getNotes().length() > 0) {
            text += "\n";
            text += "- notes -\n";
            text += getNotes();
            text += "\n";
        }

        // The unrestorable-items block lists what addUnrestorableItem recorded in
        // restoreItemsFromExternal for items whose restore raised OperationBlockingError.
        if (getUnrestorableItems() != null && getUnrestorableItems().length() > 0) {
            text += "- unrestorable items -\n";
            text += getUnrestorableItems();
            text += "\n";
        }

        text += "- debug info -\n";
        text += " -- parameters --\n";
        text += TextUtils.dumpMap(getParametersMap());
        text += " -- context --\n";
        text += TextUtils.dumpMap(getContext().getMap());

        return new ZESimpleNotification(
                getNotificationGroup(), subject, text, SeverityLevel.INFORMATION,
                getUUId().toString(), additionalNotificationEmails()
        );
    }

    /**
     * Sent once by doOperation after all account attributes and the last layout pass, just before
     * item restore, so users know accounts are usable while items are still being added.
     */
    public Notification ntBeforeItems(boolean debugInfo) {
        String subject = getCommercialModuleName() + " Notification, " + getDescName()
                + " running.";
        String text = "This is an automated notification from "
                + getModuleName() + " about " + getDescName() + ".\n\nOperation "
                + getDescName() + " is still running. Phase 2 (Item Restore) started.\n";
        text += "\n";
        text += "Operation Id: " + getUUId().toString() + "\n";
        text += "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
        text += "Operation Log path: "
                + ZELogWriterOperation.getLogPath(this) + "\n";
        text += "\n";
        text += getOperationInfo();
        text += "\n";

        // Same admin and share-info sections as the completion notice, but built from the state
        // reached before the item phase.
        Set<String> restoreAdminList = getRestoredAdmin();
        if (restoreAdminList != null && !restoreAdminList.isEmpty()) {
            text += "Warning: the following admin accounts have been restored: ";
            text += TextUtils.objectToString(restoreAdminList, 128);
            text += "\n";
        }

        if (getSkippedShareInfo() != null) {
            Set<String> skippedShareInfo = getSkippedShareInfo();
            text += "\n";
            text += "ShareInfos have not been restored for the "
                    + "following Distribution Lists:\n";
            text += TextUtils.objectToString(skippedShareInfo, 128) + "\n";
            text += "To notify shared items to new members of the "
                    + "distribution list, please publish again such shares "
                    + "(From the Zimbra Administration Console: "
                    + "Distribution List --> Edit -- > Shares --> "
                    + "Publish Shares)\n";
            text += "This feature will be available soon\n";
            text += "\n";
        }

        text += "\n";
        text += "Warnings: " + getWarningCount() + "\n";
        text += "Errors: " + getErrorCount() + "\n";
        text += "\n";
        text += "From now on you can receive emails and use accounts, "
                + "expect slowdowns "
                + "(items will be added while the user is using his account)."
                + "\n";
        text += "\n";

        Set<String> ignoredLdapAttributes = getIngoredLdapAttributes();
        if (ignoredLdapAttributes != null) {
            text += "- ignored ldap attributes -\n";
            text += TextUtils.objectToString(ignoredLdapAttributes, 128) + "\n";
            text += "\n";
        }

        if (getNotes() != null && getNotes().length() > 0) {
            text += "\n";
            text += "- notes -\n";
            text += getNotes();
            text += "\n";
        }

        // Unlike the completion notice, debug data is included only when requested.
        if (debugInfo) {
            text += "- debug info -\n";
            text += " -- parameters --\n";
            text += TextUtils.dumpMap(getParametersMap());
            text += " -- context --\n";
            text += TextUtils.dumpMap(getContext().getMap());
        }

        return new ZESimpleNotification(
                getNotificationGroup(), subject, text, SeverityLevel.INFORMATION,
                getUUId().toString(), additionalNotificationEmails()
        );
    }

    public boolean dedicatedLog() {
        return true;
    }

    /**
     * The dedicated operation log records down to DEBUG level, so the debug output of
     * restoreItemsFromExternal goes there.
     */
    public SeverityLevel getDedicatedLogLevel() {
        return SeverityLevel.DEBUG;
    }

    /**
     * Removes the old list first, so each call replaces the filter instead of appending to it; a
     * null array leaves no list.
     */
    public void setDomainNameList(String[] domainNameList) {
        removeParameter(KEY_DOMAIN_NAME_LIST);
        if (domainNameList != null) {
            for (final String domain : domainNameList) {
                addToLinkedList(KEY_DOMAIN_NAME_LIST, domain);
            }
        }
    }

    public List<String> getDomainNameList() {
        return getStringLinkedList(KEY_DOMAIN_NAME_LIST);
    }

    /**
     * A null list means no domain filter, so every domain is accepted.
     */
    public boolean hasDomain(String domainName) {
        List<String> domainNameList = getDomainNameList();
        if (domainNameList == null) {
            return true;
        }
        return domainNameList.contains(domainName);
    }

    public void addSkippedShareInfo(String dlistname) {
        // Stored as a set in the context, so adding the same list name twice keeps one entry.
        getContext().addToSet(KEY_SKIPPED_SHAREINFO, dlistname);
    }

    public Set<String> getSkippedShareInfo() {
        return getContext().getSet(KEY_SKIPPED_SHAREINFO);
    }

    public static final String KEY_USEDCOS_LIST = "usedCOSList";

    /**
     * The one fixed id is reported as present without looking at the list. Any other uuid must be
     * non-null, or equals() throws. The lookup searches the KEY_USEDCOS_LIST collection, created
     * empty through initAttr when absent.
     */
    public boolean hasCOS(String uuid) {
        if (uuid.equals("e00428a1-0c00-11d9-836a-000d93afea2a"))
            return true;

        Collection<String> cosList = getContext().initAttr(
                KEY_USEDCOS_LIST, new ConcurrentLinkedQueue<String>()
        );
        return cosList.contains(uuid);
    }

    /**
     * A null id is ignored. The contains check keeps each id at most once, so accounts sharing one
     * COS add it once.
     */
    public void addCOS(String uuid) {
        if (uuid != null) {
            Collection<String> cosList = getContext().initAttr(
                    KEY_USEDCOS_LIST, new ConcurrentLinkedQueue<String>()
            );
            boolean isPresent = cosList.contains(uuid);
            if (!isPresent)
                cosList.add(uuid);
        }
    }

    /**
     * Same replace-then-append pattern as setDomainNameList; null leaves no name filter.
     */
    public void setAccountNameList(String[] accountNameList) {
        removeParameter(KEY_ACCOUNT_NAME_LIST);
        if (accountNameList != null) {
            for (String account : accountNameList) {
                addToLinkedList(KEY_ACCOUNT_NAME_LIST, account);
            }
        }
    }

    public List<String> getAccountNameList() {
        return getStringLinkedList(KEY_ACCOUNT_NAME_LIST);
    }

    /**
     * A null list accepts every account; otherwise the match is an exact, case-sensitive
     * comparison with the backup mail name.
     */
    public boolean hasAccount(String accountName) {
        List<String> accountNameList = getAccountNameList();
        if (accountNameList == null) {
            return true;
        }
        return accountNameList.contains(accountName);
    }

    /**
     * Snapshots the context counters into a new map and publishes it through setFeedback. It is
     * called after every counter change, including from consumer threads, so the progress template
     * shows the latest values. Counters that were never set are put as whatever getAttr returns
     * for them.
     */
    public void feedback() {
        HashMap<String, Object> feedback = new HashMap<>();
        feedback.put("numTotalAccounts",
                     getContext().getAttr("numTotalAccounts"));
        feedback.put("numItemsRestored",
                     getContext().getAttr("numItemsRestored"));
        feedback.put(
                "numAccountsRestoredPhase1",
                getContext().getAttr("numAccountsRestoredPhase1")
        );
        feedback.put(
                "numAccountsRestoredPhase2",
                getContext().getAttr("numAccountsRestoredPhase2")
        );
        feedback.put(
                "numAccountsRestoredPhase3",
                getContext().getAttr("numAccountsRestoredPhase3")
        );
        feedback.put("currentAccount",
                     getContext().getAttr("currentAccount"));
        feedback.put("operationLogPath",
                     ZELogWriterOperation.getLogPath(this));
        feedback.put("numUnrestorableItems", countUnrestorableItems());
        feedback.put("numItemsSkipped",
                     getContext().getAttr("numItemsSkipped"));
        feedback.put("warningCount", getWarningCount());
        feedback.put("errorCount", getErrorCount());
        setFeedback(feedback);
    }

    /**
     * Always true here.
     */
    public boolean isExternalRestore() {
        return true;
    }

    /*
     * checks permissions on a backup directory up to a certain depth
     */

    void checkBackupPermission(String path, int depth)
            throws OperationBlockingError {
        if (depth == 0)
            return;
        File file = new File(path);
        if (!file.canRead())
            throw new UnableToReadDirectoryError(this, path);
        File[] list = file.listFiles();
        if (list != null)
            for (File entry : list)
                if (entry.isDirectory())
                    checkBackupPermission(entry.getAbsolutePath(), depth - 1);
    }

    /**
     * Runs every phase in the order the overview describes; each phase relies on ids or accounts
     * produced by the one before. Any non-blocking Throwable is wrapped into
     * OperationBlockingError at the end, so callers see only that type.
     */
    public void doOperation() throws OperationBlockingError {
        ZELog.backup.info(this, "Starting External Restore");
        // Logs the suite, ZAL and mail-server versions and every parameter at start, so the
        // dedicated log records what the run was built from and asked to do.
        ZELog.backup.info(this, "Suite version: " + JalretiaVersion.current.toString() + " commit " + "f05460b2622f19a08c3c5aef60d87e3fd37bff13");
        ZELog.backup.info(this, "ZAL version: " + ZalVersion.current.toString() + " commit " + ZalBuildInfo.COMMIT);
        ZELog.backup.info(this, "Zimbra version: " + ZimbraVersion.FULL_VERSION );
        String paramMap = TextUtils.dumpMap(getParametersMap());
        ZELog.backup.info(this, "Parameters:\n" + paramMap);

        // *badly* flush every bit of cache in the provisioning module
        mProvisioning.flushCache(CacheEntryType.domain, null);
        // Flushing all five cache types before reading the backup means account, COS, domain,
        // server and group lookups in the later phases read current provisioning data.
        mProvisioning.flushCache(CacheEntryType.account, null);
        mProvisioning.flushCache(CacheEntryType.cos, null);
        mProvisioning.flushCache(CacheEntryType.server, null);
        mProvisioning.flushCache(CacheEntryType.group, null);

        try {
            // Depth 2 checks the backup root and its immediate subdirectories before anything is
            // read from them.
            checkBackupPermission(getBackupPath(), 2);
            Date date = getDate();
            ZEBackupServer serverBackup = ZEBackupServer.getBackup(
                    getBackupPath(), date, mProvisioning
            );
            // getBackup returns null when no server backup matches the path and date; that stops
            // the operation before any account is touched.
            if (serverBackup == null)
                throw new UnableToFindBackupFilesError(this);

            // Checks this server's own backup directory, which is separate from the source path of
            // getBackupPath(); it must exist and be writable or the restore stops with
            // UnableToWriteOnFolderError.
            File currentBackupDirectory = new File(BackupModule.getInstance().getBackupPath());
            if (!(currentBackupDirectory.exists() && currentBackupDirectory.canWrite())) {
                throw new UnableToWriteOnFolderError(this, currentBackupDirectory.getPath());
            }

            // Chat buddies are restored only when items are restored too.
            if(!restoreOnlyProvisioning())
            {
                setRestoreChatBuddies(true);
            }

            // determines the original zimbra version
            try {
                // Reads the statistics file at the backup root to find the server version the
                // backup was taken from; setBackupZimbraVersion stores it for the later restore
                // steps.
                ZEBackupStats sts = new ZEBackupStats(
                        mFsProvider.getFile(new AbsolutePath(getBackupPath())
                                                 .addChild(ZEBackupStats.FILENAME_BACKUP_STAT)
                        ), false
                );
                String lastZimbraVersion = sts.getStatistics()
                                              .getString("lastZimbraVersion");
                // A null or empty version marks the backup as incomplete.
                if (lastZimbraVersion == null || lastZimbraVersion.isEmpty())
                    throw new IncompleteBackupError(this);
                setBackupZimbraVersion(lastZimbraVersion);
            } catch (OperationBlockingError e) {
                throw e;
            } catch (Throwable e) {
                OperationBlockingError newEx = new UnableToReadBackupInfoError(this);
                newEx.initCause(e);
                throw newEx;
            }

            // initializes id map
            setExternalMap(new ZEBackupExtMap(serverBackup.getServerId()));

            try {
                ZEBackupExtMap extMap = getExternalMap();
                // initializes used-cos list, they might be different among accounts
                getContext().setAttr("usedCOSList", new LinkedList<String>());
                List<ZEBAccount> baccountList = new LinkedList<ZEBAccount>();
                try {
                    // initializes list of accounts to restore
                    String[] accountIdList = ZEBAccount.list(getBackupPath());
                    if (accountIdList != null) {
                        ZELog.backup.info(this, "Found " + accountIdList.length + " accounts");
                        for (final String accountId : accountIdList) {
                            // Checked for every account id, so a stop request interrupts selection
                            // before more backup accounts are opened.
                            checkOperationState();

                            // skip deleted accounts and system resources if requested
                            final ZEBAccount baccount = getResourceManager()
                                    .getBAccountFromId(getBackupPath(), accountId);
                            // Filters are applied in order: deleted, then system resource, then
                            // empty or unselected. An account matching an earlier filter is logged
                            // under that reason only.
                            if (getFilterDeleteAccount() && baccount.isDeleted()) {
                                ZELog.backup.info(this, "Skipping deleted account " +
                                                        baccount.getZimbraId()
                                );
                            } else if (getSkipSystemAccount() &&
                                       baccount.isSystemResource()) {
                                ZELog.backup.info(this, "Skipping system resource " +
                                                        baccount.getZimbraId()
                                );

                            } else {
                                try {
                                    // The date is set before hasState and the name and domain
                                    // reads, so selection sees each account as of the requested
                                    // backup date.
                                    baccount.setDate(date);
                                    /* check whether the account-backup is empty or not and
                                     * whether
                                     * it matches the list or accounts to restore or the
                                     * list of domain to restore
                                     */
                                    if (!baccount.hasState() || !hasAccount(
                                            baccount.getMailName()) ||
                                        !hasDomain(baccount.getDomainName())) {
                                        // Both branches close the backup account; the log line
                                        // tells an account outside the name or domain filter from
                                        // one with no state at the chosen date.
                                        if (baccount.hasState()) {
                                            ZELog.backup.info(this, "Skipping unselected account " +
                                                                    baccount.getMailName()
                                            );
                                        } else {
                                            ZELog.backup.info(this, "Skipping empty account " +
                                                                    baccount.getZimbraId()
                                            );
                                        }
                                        baccount.close();
                                    } else {
                                        baccountList.add(baccount);
                                        // Records the COS id of each selected account, so the list
                                        // holds every COS the restored accounts use.
                                        String cosId = baccount.getAttribute(ProvisioningImp.A_zimbraCOSId);
                                        addCOS(cosId);
                                    }
                                    // Runs for both kept and skipped accounts, after the close in
                                    // the skip branch.
                                    baccount.dropUnusedStates();

                                } catch (OperationBlockingError e) {
                                    // Closed before rethrowing, since the outer finally closes
                                    // only accounts already added to baccountList.
                                    baccount.close();
                                    throw e;
                                }

                            }
                        }
                    }
                    // The total counts selected accounts. Accounts dropped later, for
                    // skip-provisioning or a mailbox on another server, are not subtracted, so the
                    // phase counters can end below it.
                    getContext().setAttr("numTotalAccounts", baccountList.size());
                    feedback();

                    // initializes hsm blob mover
                    HSMBlobMover hsmBlobMover = null;
                    // The mover is built only when a secondary volume exists and the operation
                    // obeys HSM. Otherwise it stays null and restoreItemsFromExternal skips every
                    // HSM step.
                    if (StoreVolume.hasSecondaryMessageVolume() &&
                            getObeyHSM()) {
                        try {
                            StoreVolume.getCurrentSecondaryMessageVolume();
                            VolumeSpaceLeftAudit volumeSpaceLeftAudit = new StubVolumeSpaceLeftAudit();

                            hsmBlobMover = new HSMBlobMover(
                                    mMailboxManager,
                                    mProvisioning,
                                    mActivityManager,
                                    getContext(),
                                    null,
                                    mExceptionReceiver,
                                    mStoreAccessorProvider,
                                    volumeSpaceLeftAudit,
                                    mUpdateOperationStats,
                                    mGzipStreamWrapper
                            );
                        } catch (ZxError e) {
                            // A ZxError from reading the current secondary volume or building the
                            // mover stops the operation as UnableToInitializeHSMError, with the
                            // original as cause.
                            OperationBlockingError newEx =
                                    new UnableToInitializeHSMError(this);
                            newEx.initCause(e);
                            throw newEx;
                        }
                    }

                    // first pass of the server layout, before creating accounts
                    ZELog.backup.info(this, "Restoring server layout (first pass)");
                    // The first layout pass runs before any account is created, limited to the
                    // selected domains, where a null list means all of them.
                    serverBackup.restore(false, getDomainNameList(), this);

                    // creates the accounts which will be restored
                    List<Integer> mailboxIdList = new ArrayList<Integer>();

                    try {
                        ZELog.backup.info(this, "Creating empty accounts");
                        for (Iterator<ZEBAccount> it = baccountList.iterator();
                             it.hasNext(); ) {
                            final ZEBAccount baccount = it.next();
                            Account newAccount;
                            // Checked for every account, so a stop during creation still reaches
                            // the finally that unlocks the mailboxes locked so far.
                            checkOperationState();
                            baccount.setDate(date);
                            newAccount = mProvisioning.getAccountByName(baccount.getMailName());
                            if (newAccount == null) {
                                // With skip-provisioning set, a missing account is not created. It
                                // is removed from baccountList so no later phase touches it, and a
                                // note and warning are recorded.
                                if (getSkipAccountProvisioning()) {
                                    final String msg = "Account " + baccount.getMailName() + " not found with skip account provisioning true: skipping";
                                    ZELog.backup.warn(
                                            this, msg
                                    );
                                    addNote(msg);
                                    incWarningCount();
                                    it.remove();
                                    continue;
                                }

                                ZELog.backup.info(this, "Creating empty account: " + baccount.getMailName());



                                Map<String, Object> attrs = new HashMap<String, Object>();

                                // We assume to restore accounts in the current server
                                attrs.put(ProvisioningImp.A_zimbraMailHost, ZEConfig.getCurrentServer());

                                boolean isResource = false;
                                // An account is treated as a calendar resource if any objectClass
                                // value equals zimbraCalendarResource; resources and plain
                                // accounts are created through different provisioning calls.
                                String[] objClass = baccount.getAttributeArray("objectClass");
                                for (int n = 0; n < objClass.length; n++)
                                {
                                    if (objClass[n].equals("zimbraCalendarResource"))
                                    {
                                        isResource = true;
                                        break;
                                    }
                                }

                                if (isResource)
                                {
                                    // Resources receive their display name and resource type from
                                    // the backup, besides the mail host; a plain account is
                                    // created with only the mail host.
                                    final String[] resAttrList = {
                                            "displayName",
                                            "zimbraCalResType"
                                    };

                                    // resources are created with their display name and resource type
                                    for (int n = 0; n < resAttrList.length; n++)
                                    {
                                        attrs.put(resAttrList[n], baccount.getAttribute(resAttrList[n]));
                                    }

                                    newAccount = mProvisioning.createCalendarResource(baccount.getMailName(), null, attrs);
                                }
                                else
                                {
                                    // objectClass is not passed on account creation
                                    Map<String,Object> cleanedAttrs = new HashMap<String,Object>(attrs);
                                    cleanedAttrs.remove(ProvisioningImp.A_objectClass);
                                    newAccount = mProvisioning.createAccount(baccount.getMailName(), null, cleanedAttrs);
                                }
                                feedback();
                            } else {
                                ZELog.backup.info(this, "Skipping creation of already existing account " +
                                                        baccount.getMailName()
                                );
                            
                                // An existing account whose mailbox lives on another server is
                                // removed from the list with a note and warning, so its data is
                                // not restored here.
                                if(!mProvisioning.onLocalServer(newAccount))
                                {
                                    String host = newAccount.getAttr(ProvisioningImp.A_zimbraMailHost);
                                    final String msg = "ZEAccount " + newAccount.getName() + " is stored in another server your must restore it from mailbox "
                                            + host + " or delete it and restore it anew.";
                                    ZELog.backup.warn(this, msg);
                                    addNote(msg);
                                    incWarningCount();
                                    it.remove();
                                    continue;
                                }
                            }

                            // Maps each backup id to the destination id only once and flushes at
                            // once, so the mapping survives a later failure. If a backup account
                            // with id X meets an existing local account that also has id X, the
                            // map holds X to X, and the later phases treat that account as
                            // restoring into itself.
                            if (!extMap.has(baccount.getZimbraId())) {
                                extMap.add(baccount.getZimbraId(), newAccount.getId());
                                extMap.flush();
                            }

                            // Redo-log monitoring is locked for each mailbox that will receive data.
                            // The ids are kept so the finally below can unlock them even when a later
                            // account or phase fails.
                            final Mailbox mbox = mMailboxManager.getMailboxByAccount(newAccount);
                            mailboxIdList.add(mbox.getId());
                            ZERedologNotifier.lockMailboxMonitoring(mbox.getId());
                        }

                        // restore all attributes into accounts
                        ZELog.backup.info(this, "Restoring accounts attributes");
                        // Second pass over the remaining accounts: restores LDAP attributes and
                        // increments numAccountsRestoredPhase1 for each account handled.
                        for (Iterator<ZEBAccount> it = baccountList.iterator();
                             it.hasNext(); ) {
                            final ZEBAccount baccount = it.next();

                            checkOperationState();
                            getContext().setAttr("currentAccount", baccount.getMailName());
                            feedback();
                            baccount.setDate(date);

                            // checks whether we are restoring into itself...
                            String newId = extMap.resolve(baccount.getZimbraId());
                            // A destination id equal to the backup id means the account already
                            // existed with that id; its attributes are left as they are and Phase1
                            // is not counted for it.
                            if (newId.equals(baccount.getZimbraId())) {
                                ZELog.backup.info(this, "Restoring account into itself " +
                                                        baccount.getMailName() + ": skipping attribute " +
                                                        "restoring"
                                );
                                continue;
                            }

                            // With skip-provisioning set, no attributes are restored and the
                            // Phase1 counter stays at 0 for every account.
                            if(getSkipAccountProvisioning())
                            {
                                continue;
                            }

                            ZELog.backup.info(this, "Restoring account attribute of " + baccount.getMailName());
                            baccount.restoreAccountInfo(
                                    baccount.getMailName(), null, true, this
                            );
                            getContext().inc("numAccountsRestoredPhase1");
                            feedback();
                        }

                        // last pass of the server layout, after account attributes
                        ZELog.backup.info(this, "Restoring server layout (last pass)");
                        // The last layout pass runs after all accounts carry their attributes,
                        // with the same domain filter as the first pass.
                        serverBackup.restorePostAccount(false, getDomainNameList(), this);

                        // Collects the destination ids through the id map and passes them to
                        // mHazelcastRepairAfterRestore.restore, once, after all accounts and
                        // layout exist.
                        List<String> accountIdsList = new ArrayList<String>();
                        for (final ZEBAccount baccount : baccountList) {
                            accountIdsList.add(extMap.resolve(baccount.getZimbraId()));
                        }
                        mHazelcastRepairAfterRestore.restore(accountIdsList);

                        ZELog.backup.info(this, "Every account has been created");
                        ZELog.backup.info(this, "From now on you can receive emails and use accounts, " +
                                                "expect slowdowns" +
                                                "(items will be added while the user is using his account)"
                        );
                        
                        // Sends the mid-run notification; debug data is included only when
                        // CoreModule.debugging() is true.
                        Notification nt = ntBeforeItems(CoreModule.debugging());
                        mZeNotifier.notify(nt, false);
                        
                        if(!restoreOnlyProvisioning())
                        {
                            ZELog.backup.info("Starting items restoring");

                            // Shared by all consumer threads and by the producer loop below.
                            // Consumers record blocking errors here, and the producer stops
                            // queuing once any is recorded.
                            final ExceptionReceiver exceptionReceiver = new BackupStoreExceptionReceiverImpl();
                            // A final copy is needed so the anonymous consumer can capture the
                            // mover.
                            final HSMBlobMover finalHsmBlobMover = hsmBlobMover;
                            ConsumerQueue<AccountToRestore> restoreAccountQueue =
                                    mActivityManager.createNewConsumerQueue(
                                            new ConsumerQueue.Consumer<AccountToRestore>() {
                                                // Runs on a queue thread. The thread name and log
                                                // context are set for the account and restored in
                                                // finally, so the pooled thread does not keep them
                                                // afterwards.
                                                public void consume(AccountToRestore baccount) {
                                                    String oldThreadName = Thread.currentThread().getName();
                                                    Thread.currentThread().setName("ZEExternalRestoreOperation RestoreAccount");
                                                    CurrentLogContext.begin()
                                                            .setOperation(baccount.getOperation())
                                                            .setAccountName(baccount.getAccountName())
                                                            .freeze();
                                                    try {
                                                        getContext().setAttr("currentAccount", baccount.getAccountName());
                                                        feedback();

                                                        ZELog.backup.info(baccount.getOperation(), "Restoring common items of account " + baccount.getAccountName());
                                                        try {
                                                            // Common-item pass: mountpoint false restores every
                                                            // item type except the two that
                                                            // restoreItemsFromExternal keeps for the shared
                                                            // pass.
                                                            restoreItemsFromExternal(date, baccount.getBAccount(), baccount.getAccountName(),
                                                                                     false, baccount.getOperation(),
                                                                                     finalHsmBlobMover
                                                            );
                                                        } catch (OperationBlockingError operationBlockingError) {
                                                            ZELog.backup.err(Utils.exceptionToString(operationBlockingError));
                                                            exceptionReceiver.receiveException(operationBlockingError);
                                                        }
                                                        catch(Throwable t)
                                                        {
                                                            ZELog.backup.err(Utils.exceptionToString(t));
                                                            throw new RuntimeException(t);
                                                        }
                                                        getContext().inc("numAccountsRestoredPhase2");

                                                        feedback();
                                                    }finally {
                                                        Thread.currentThread().setName(oldThreadName);
                                                        CurrentLogContext.end();
                                                    }
                                                }
                                            }, mConcurrentAccountsRestore, mQueuedAccountsRestore
                                    );


                            // Restore all common items, also around inter-account boundary
                            try {
                                // Stops adding accounts as soon as a consumer has reported an
                                // exception, so accounts not yet queued are not restored in this
                                // phase; a stop request throws from checkOperationState.
                                for (Iterator<ZEBAccount> bAccountIterator = baccountList.iterator(); bAccountIterator.hasNext() && !exceptionReceiver.hasExceptions(); ) {
                                    checkOperationState();
                                    final ZEBAccount baccount = bAccountIterator.next();
                                    final String accountName = baccount.getMailName();
                                    restoreAccountQueue.add(new AccountToRestore(this, accountName, baccount));
                                }
                            } finally {
                                // Must follow the last add, so that no account is queued after the
                                // queue is finished; a stop during the adds finishes it too.
                                restoreAccountQueue.finish();
                            }

                            // Integrity is checked only after finish(), when every queued account
                            // has been handed to the consumers.
                            if (!restoreAccountQueue.checkIntegrity()) {
                                throw new RuntimeException("ZEExternalRestoreOperation ConsumerQueue inconsistent state.");
                            }

                            exceptionReceiver.getLastException();
                        }

                        // Restore shared items after the common items of
                        // every account, since they may refer to other accounts
                        for (final ZEBAccount baccount : baccountList) {
                            checkOperationState();
                            getContext().setAttr("currentAccount", baccount.getMailName());
                            feedback();

                            if(!restoreOnlyProvisioning())
                            {
                                ZELog.backup.info(this, "Restoring shared items of account " + baccount.getMailName());
                                // Mountpoint true restores only the two item types kept for this
                                // pass. It runs after all common items, so those items can refer
                                // to other accounts.
                                restoreItemsFromExternal(
                                        date, baccount, baccount.getMailName(), true, this, hsmBlobMover
                                );

                            }

                            String newId = extMap.resolve(baccount.getZimbraId());
                            // Same restore-into-itself test as the attribute pass: the post-item
                            // data is skipped and Phase3 is not counted for that account.
                            if (newId.equals(baccount.getZimbraId())) {
                                ZELog.backup.info(this, "Restoring account into itself " +
                                                        baccount.getMailName() +
                                                        ": skipping datasources,identities,quota"
                                );
                                continue;
                            }

                            ZELog.backup.info(this, "Restoring shared datasources of account " + baccount.getMailName());
                            // restore shared datasources an quota
                            ZEBAccount dstBAccount = null;
                            try {
                                // Opens the destination's own backup account by the new id, for
                                // restoreAccountInfoPostItems; the finally closes it even when a
                                // continue leaves the loop body.
                                dstBAccount = BackupModule.getInstance().getResourceManager().getBAccountFromId(newId);
                                Account newAccount = mProvisioning.getAccountById(newId);
                                // A missing destination records a note, without a warning count,
                                // and the account is not counted in Phase3.
                                if (newAccount == null) {
                                    final String info = "The destination account "
                                                        + newId +
                                                        " has not be found. Skipping restore...";
                                    ZELog.backup.warn(this, info);
                                    addNote(info);
                                    continue;
                                }
                                try {
                                    // A blocking error here counts as a warning only; the loop
                                    // goes on and Phase3 is still incremented for that account.
                                    baccount.restoreAccountInfoPostItems(newAccount, dstBAccount, this);
                                } catch (OperationBlockingError e) {
                                    incWarningCount();
                                    ZELog.backup.warn(this, "Unable to restore datasources,identities,quota of on account " +
                                                            baccount.getMailName() + "(" + baccount.getZimbraId() +
                                                            "):\n" + Utils.exceptionToString(e)
                                    );
                                }
                            } finally {
                                if (dstBAccount != null) {
                                    dstBAccount.close();
                                }
                            }
                            getContext().inc("numAccountsRestoredPhase3");
                            feedback();
                        }
                    } finally {
                        // Runs whatever happened in the phases above, so every mailbox locked
                        // during creation has its redo-log monitoring unlocked.
                        for (final Integer mboxId : mailboxIdList) {
                            ZERedologNotifier.unlockMailboxMonitoring(mboxId);
                        }
                    }
                    ZELog.backup.info(this, "end restoreFromExternalBackup");
                } finally {
                    // Closes every backup account still in the list. Skipped or removed ones were
                    // closed earlier, or are no longer in the list.
                    for (ZEBAccount baccount : baccountList) {
                        baccount.close();
                    }
                }
            } finally {
                // Flushes the id map even on failure, so mappings from accounts already created
                // are kept.
                if (getExternalMap() != null) {
                    getExternalMap().flush();
                }
            }
        } catch (OperationBlockingError e) {
            throw e;
        } catch (Throwable e) {
            throw new OperationBlockingError(this, e);
        }
    }

    /**
     * Restores the items of one backup account into dstAccount. Mountpoint false restores all live
     * items except types 13 and 18, and mountpoint true restores only those two types. Both passes
     * run HSM and tag renames, while only the mountpoint pass fixes contact groups. A missing
     * destination or mailbox returns with a note and no error. Other failures are logged and
     * rethrown as OperationBlockingError.
     */
    public void restoreItemsFromExternal(
            Date date,
            ZEBAccount baccount,
            String dstAccount,
            boolean mountpoint,
            ZERestoreOperation op,
            HSMBlobMover hsmBlobMover)
            throws OperationBlockingError {

        // Records the source account id being processed in the context of op, which may be this
        // operation or a queue element's operation.
        op.getContext().setAttr("lastAccountId", baccount.getZimbraId());
        // The tag-rename map for the destination is cleared both at the start and in finally, so
        // renames from another run or pass are never replayed.
        op.resetTagToRename(dstAccount);
        // restore all items of a given account
        op.getContext().setAttr("restored_hack_7_8_list", null);

        CurrentLogContext.begin().setOperation(op).setAccountName(dstAccount).freeze();
        try {
            OperationContext zContext = mProvisioning.createZContext();
            // Looked up by name because callers pass the backup mail name; the matching
            // destination account must already exist from the creation phase.
            Account newAccount = mProvisioning.getAccountByName(dstAccount);
            if (newAccount == null) {
                String info = "The destination account " + dstAccount + " has not be found. Skipping restore...";
                ZELog.backup.warn(op, info);
                addNote(info);
                return;
            }
            Mailbox mbox;
            try {
                // A ZimbraException while opening the mailbox skips the whole account with a note;
                // the stack trace goes to the debug log.
                mbox = Mailbox.getByAccount(newAccount);
            } catch (ZimbraException e) {
                ZELog.backup.warn(this, "Cannot get mailbox for account " + newAccount + ". Skipping.");
                ZELog.backup.debug(this, Utils.exceptionToString(e));
                addNote("Skipped account " + newAccount);
                return;
            }
            ZEBAccount dstBAccount = null;
            try {
                // The destination's own backup account is passed to each item restore and its map
                // is flushed periodically below; the finally closes it.
                dstBAccount = BackupModule.getInstance().getResourceManager().getBAccountFromId(newAccount.getId());
                Iterator<Integer> itemIterator = baccount.itemList(false, this).iterator();
                int n = 0;
                int count = 0;
                while (itemIterator.hasNext()) {
                    op.checkOperationState();
                    // periodically flush the id map
                    if (n % 50 == 0 && dstBAccount.getMap() != null) {
                        dstBAccount.getMap().flush();
                    }
                    n++;
                    // apply HSM policies every 2000 items
                    count++;
                    // count reaches 2000 on the 2000th item, so HSM is applied before that item is
                    // restored, then again before the 4000th, and so on. A ZxError is logged and
                    // the restore goes on.
                    if (count >= 2000) {
                        if (op.getObeyHSM() &&
                                StoreVolume.hasSecondaryMessageVolume() &&
                                hsmBlobMover != null) {
                            try {
                                hsmBlobMover.applyHSM(mbox);
                            } catch (ZxError e) {
                                ZELog.backup.warn(this, "Unable to apply HSM polcies: " +
                                                        Utils.exceptionToString(e)
                                );
                            }
                        }
                        count = 0;
                    }
                    int id = itemIterator.next();

                    ZEBItem bitem = baccount.getBItem(id);
                    try {
                        // Deleted items are skipped, but the finally still closes them.
                        if (bitem.isDeleted()) {
                            continue;
                        }
                        if (mountpoint) {
                            if (bitem.getType() == 13 || bitem.getType() == 18) {
                                bitem.restore(
                                        mbox, zContext,
                                        true, dstBAccount, date, op, null, false
                                );
                            }
                        } else {
                            if (bitem.getType() != 13 &&
                                    bitem.getType() != 18) {
                                bitem.restore(
                                        mbox, zContext,
                                        true, dstBAccount, date, op, null, false
                                );
                            }
                        }
                    } catch (OperationBlockingError e) {
                        ZELog.backup.warn(this, "Unable to restore item " + id + ", account " + dstAccount + "(" +
                                                baccount.getZimbraId() + "):\n" + Utils.exceptionToString(e)
                        );
                        op.addUnrestorableItem(baccount.getZimbraId(), baccount.getMailName(), id);
                    } finally {
                        bitem.close();
                    }
                }

                // finally renames all tags which have been changed
                Map<String, String> tagToRename = op.getTagToRename(dstAccount);
                if (tagToRename != null) {
                    for (String oldname : tagToRename.keySet()) {
                        try {
                            String newName = tagToRename.get(oldname);
                            boolean renamed = false;
                            try {

                                Item tag = mbox.getTagByName(
                                        zContext, newName
                                );
                                mbox.rename(
                                        zContext, tag.getId(),
                                        tag.getType(), oldname, tag.getFolderId()
                                );
                                mbox.rename(
                                        zContext, tag.getId(),
                                        tag.getType(), newName, tag.getFolderId()
                                );
                                renamed = true;
                            } catch (NoSuchItemException e) {
                            }
                            if (!renamed) {
                                Item tag = mbox.getTagByName(
                                        zContext, oldname
                                );
                                mbox.rename(
                                        zContext, tag.getId(),
                                        tag.getType(), newName, tag.getFolderId()
                                );
                            }
                        } catch (Throwable e) {
                            ZELog.backup.warn(op, "Unable to rename tag: " + Utils.exceptionToString(e));
                        }
                    }
                }

                // Contact groups are fixed only in the shared pass, after all common items have
                // been restored.
                if (mountpoint) {
                    baccount.fixContactGroups(
                            mbox, dstBAccount, zContext, op
                    );
                }
                // A final HSM application after the last item covers items after the last
                // 2000-item boundary.
                if (op.getObeyHSM() &&
                        StoreVolume.hasSecondaryMessageVolume() &&
                        hsmBlobMover != null) {
                    try {
                        hsmBlobMover.applyHSM(mbox);
                    } catch (ZxError e) {
                        ZELog.backup.warn(this, "Unable to apply HSM polcies: " +
                                                Utils.exceptionToString(e)
                        );
                    }
                }
            } finally {
                if (dstBAccount != null) {
                    dstBAccount.close();
                }
            }
        }catch(OperationBlockingError ex)
        {
            // Blocking errors are logged and rethrown unchanged; anything else becomes
            // OperationBlockingError with the original as cause.
            ZELog.backup.err(this, "Exception: " + Utils.exceptionToString(ex));            
            throw ex;
        }catch(Throwable ex)
        {
            ZELog.backup.err(this, "Exception: " + Utils.exceptionToString(ex));
            OperationBlockingError newEx = new OperationBlockingError(this, ex);            
            throw newEx;
        }
        finally {
            // Ends the log context begun above and clears the destination's tag-rename map, on
            // every exit path, including the early returns.
            CurrentLogContext.end();
            op.resetTagToRename(dstAccount);
        }
    }

    public boolean isVisibleByUser() {
        return true;
    }

    /**
     * Updates the consumer count and keeps the queue capacity at double it, e.g. 3 consumers give
     * 6 queued accounts, and records the value as a parameter. It must be called before
     * doOperation creates the queue.
     */
    public void setConcurrentAccountsRestore(int concurrentAccountsRestore) {
        mConcurrentAccountsRestore = concurrentAccountsRestore;
        mQueuedAccountsRestore = concurrentAccountsRestore * 2;
        setParameter(KEY_CONCURRENT_ACCOUNTS_RESTORE, concurrentAccountsRestore);
    }

    public void setMaxFileSize(int maxFileSize) {
        // Stored under KEY_MAX_FILE_SIZE as an operation parameter.
        setParameter(KEY_MAX_FILE_SIZE, maxFileSize);
    }


    public void setSkipAccountProvisioning(Boolean skipAccountProvisioning) {
        setParameter(KEY_SKIP_ACCOUNT_PROVISIONING, skipAccountProvisioning);
    }

    /**
     * Defaults to false. When true, doOperation drops backup accounts with no existing local
     * account and restores no account attributes.
     */
    public boolean getSkipAccountProvisioning() {
        return (Boolean) getParameter(KEY_SKIP_ACCOUNT_PROVISIONING, false);
    }

    static final public String KEY_ACCOUNT_NAME_LIST = "accountNameList";
    static final public String KEY_DOMAIN_NAME_LIST  = "domainNameList";

    /**
     * Queue element handed to consumer threads: the operation, the backup mail name and the open
     * backup account. Consumers do not close the account; the outer finally in doOperation does,
     * after the queue has finished.
     */
    private class AccountToRestore {
        private final ZEExternalRestoreOperation mOperation;
        private final String mAccountName;
        private final ZEBAccount mBaccount;

        public ZEExternalRestoreOperation getOperation() {
            return mOperation;
        }

        public String getAccountName() {
            return mAccountName;
        }

        public ZEBAccount getBAccount() {
            return mBaccount;
        }

        public AccountToRestore(ZEExternalRestoreOperation operation, String accountName, ZEBAccount baccount) {
            mOperation = operation;
            mAccountName = accountName;
            mBaccount = baccount;
        }
    }
}
