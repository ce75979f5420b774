/*
 * Base class for backup operations: it passes the backup module name, operation name and
 * description to ZEOperation and keeps the backup properties, chat helper and provisioning for
 * subclasses. The backup path and a human-readable date are stored as operation parameters under
 * fixed keys, not in fields, so they are kept with the operation's other parameters. Subclasses
 * send their notifications to the BACKUP notification group unless they override
 * getNotificationGroup.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.BackupModule;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.ZEBackupResourceManager;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.op.ModuleName;
import com.jalretia.op.ZEOperation;

import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public abstract class ZEBackupOperation extends ZEOperation {

  /**
   * Of these keys, only KEY_BACKUP_PATH and KEY_HUMAN_DATE are used in this class, as parameter
   * names for the accessors below.
   */
  public static final String KEY_SKIPPED_ITEMS = "skippedItems";
  public static final String KEY_SKIPPED_ITEMS_EXCEPTION = "skippedItemsExceptions";
  public static final String KEY_ACCOUNT_ID_LIST          = "accountIdList";
  public static final String KEY_MAILBOX_ID_LIST = "mailboxIdList";
  public static final String KEY_EXISTING_BACCOUNT_LIST = "baccountList";
  public static final String KEY_EXISTING_ITEM_LIST = "existingItemList";
  public static final String KEY_LAST_ACCOUNT_ID = "lastAccountId";
  public static final String KEY_LAST_ITEM_ID = "lastItemId";
  public static final String KEY_ITEMS_4_SEC = "items4s";
  public static final String KEY_NUM_CHECKED_ITEMS = "numCheckedItems";
  public static final String KEY_HUMAN_DATE = "humanDate";
  public static final String KEY_BACKUP_PATH      = "dataPath";

  protected final BackupProperties mBackupProperties;
  protected final ChatBackupHelper mChatBackupHelper;
  /**
   * Package-private, so classes in this package can read it directly.
   */
  final Provisioning mProvisioning;

  public ZEBackupOperation(Account requester,
                           String originatorHost,
                           String operationName,
                           String description,
                           Provisioning provisioning,
                           BackupProperties backupProperties,
                           ChatBackupHelper chatBackupHelper,
                           ConfigAccessor configAccessor)
  {
    super(
        requester,
        originatorHost,
        ModuleName.BACKUP.toString(),
        operationName,
        description,
        configAccessor);
    mBackupProperties = backupProperties;
    mChatBackupHelper = chatBackupHelper;
    mProvisioning = provisioning;
  }

  /**
   * Variant taking a fixed UUID and an operation host; it passes the literal module name
   * "ZxBackup" instead of ModuleName.BACKUP.toString().
   */
  public ZEBackupOperation(Account requester,
                           String originatorHost,
                           String operationName,
                           String description,
                           UUID fixedUUID,
                           String opHost,
                           Provisioning provisioning,
                           BackupProperties backupProperties,
                           ChatBackupHelper chatBackupHelper,
                           ConfigAccessor configAccessor)
  {
    super(requester,
          originatorHost,
          "ZxBackup",
          operationName,
          description,
          fixedUUID,
          opHost,
          configAccessor);
    mBackupProperties = backupProperties;
    mChatBackupHelper = chatBackupHelper;
    mProvisioning = provisioning;
  }

  /**
   * Gives null when no backup path was set; RestoreBlobsOperations builds its backup lookup path
   * from this value.
   */
  public String getBackupPath()
  {
    return (String)getParameter(KEY_BACKUP_PATH, null);
  }

  public void setBackupPath(String path)
  {
    setParameter(KEY_BACKUP_PATH, path);
  }

  public void setHumanDate(String humanDate)
  {
    setParameter(KEY_HUMAN_DATE, humanDate);
  }

  public String getHumanDate()
  {
    return (String)getParameter(KEY_HUMAN_DATE, null);
  }

  /**
   * Delegates to BackupModule's static check, and any ZimbraException from it is passed on to the
   * caller.
   */
  public boolean isBackupEnabled(Account account)
    throws ZimbraException
  {
    return BackupModule.isBackupEnabled(account);
  }

  public ZEBackupResourceManager getResourceManager()
  {
    return BackupModule.getResourceManager();
  }

  @Override
  protected NotificationGroup getNotificationGroup()
  {
    return NotificationGroup.BACKUP;
  }

  public ChatBackupHelper getChatBackupHelper()
  {
    return mChatBackupHelper;
  }
}
