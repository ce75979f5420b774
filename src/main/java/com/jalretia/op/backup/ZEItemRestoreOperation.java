/*
 * Restores one backed-up mail item into a live mailbox and reports the new item id in its
 * completion notification. Callers set the account name, item id and deep-restore flag as
 * operation parameters, and may set a target folder path. doOperation then looks up the live
 * account and its backup record. It restores the item either into that folder or into its original
 * location, and stores the resulting id in the context attribute "restoredId".
 * ntOperationCompleted and getOperationInfo later read those same parameters and that attribute to
 * build their text.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.BackupModule;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.ZEBAccount;
import com.jalretia.backup.ZEBItem;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.UnableToReadDirectoryError;
import com.jalretia.lib.Error.UnknownException;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.powerstore.StoreAccessorProvider;
import com.jalretia.utils.TextUtils;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.VolumeManager;
import org.openzal.zal.exceptions.ZimbraException;

public class ZEItemRestoreOperation extends ZERestoreOperation {

  private final Provisioning mProvisioning;
  private final BackupProperties mBackupProperties;

  /**
   * Null means the item goes back to its original location; only setFolder assigns it.
   */
  String folderPath = null;

  public ZEItemRestoreOperation(
      final Account requester,
      final String origin,
      final Provisioning prov,
      final BackupProperties backupProperties,
      final ChatBackupHelper chatBackupHelper,
      final ConfigAccessor props,
      final StoreAccessorProvider backupDirAccessorProvider,
      final VolumeManager volumeManager) {
    super(requester, origin, "itemRestoreOperation", "Restores item",
        prov, backupProperties, chatBackupHelper,props, backupDirAccessorProvider, volumeManager);
    mProvisioning = prov;
    mBackupProperties = backupProperties;
  }

  @Override
  public boolean isExternalRestore() {
    return false;
  }

  @Override
  public void doOperation() throws OperationBlockingError {
    super.doOperation();
    try {
      // These defaults apply when a setter was never called: a null account name, a shallow
      // restore and item id 0.
      String accountName = (String) getParameter("accountName", null);
      Boolean deepRestore = (Boolean) getParameter("deepRestore", false);
      Integer itemId = (Integer) (getParameter("itemId", 0));

      Account back = mProvisioning.getAccountByName(accountName);
      Mailbox mb = Mailbox.getByAccount(back);
      // The backup-side account is looked up by name separately from the live account, and only
      // this lookup is checked for null. A missing backup record aborts with
      // UnableToFindAccountError naming the live account.
      ZEBAccount zebaccount = BackupModule.getResourceManager().getBAccountFromName(accountName, null);
      if (zebaccount == null) {
        throw new UnableToFindAccountError(this, back);
      } else {
        ZEBItem zeItem = zebaccount.getBItem(itemId);
        OperationContext zContext = new OperationContext(back, false);
        Integer restoredId;
        if (folderPath != null) {
          //we have to find the restore folder
          try {
            // The path is resolved in the target mailbox. A ZimbraException here or in the restore
            // call below is reported as UnableToReadDirectoryError for that path, with the
            // original exception kept as its cause.
            Folder zefolder = mb.getFolderByPath(zContext, folderPath);
            // A folder restore passes the operation's date and the folder id, while the
            // original-location branch passes null for both.
            restoredId = zeItem.restore(mb, zContext, deepRestore, zebaccount, this.getDate(), this, zefolder.getId(), true);
          } catch (ZimbraException e) {
            OperationBlockingError newE = new UnableToReadDirectoryError(this, folderPath);
            newE.initCause(e);
            throw newE;
          }
        } else {
          //we restore the item in the original location
          restoredId = zeItem.restore(mb, zContext, deepRestore, zebaccount, null, this, null, true);
        }
        // Stored in the context so the completion template and the debug context dump can show the
        // new item id.
        getContext().setAttr("restoredId", restoredId);
      }
    } catch (OperationBlockingError e) {
      throw e;
    } catch (ZimbraException e) {
      throw new OperationBlockingError(this, new UnknownException(e));
    }
  }

  @Override
  public String getOperationInfo() {
    String text = super.getOperationInfo();
    // Parameters are read with the same defaults as in doOperation, so an unset account shows as
    // null and an unset item as 0.
    text = text + "Account: " + getParameter("accountName", null) + "\n";
    text = text + "Item: " + getParameter("itemId", 0) + "\n";
    Set<String> additionalNotifications = additionalNotificationEmails();
    // The line is added only for a non-null, non-empty set, joined with ", ".
    if (additionalNotifications != null && additionalNotifications.size() != 0) {
      text = text + "Additional notifications: ";
      text = text + StringUtils.join(additionalNotifications, ", ") + "\n";
    }
    text = text + "\n";
    return text;
  }

  /**
   * The two placeholders refer to the accountName parameter and the restoredId value that
   * doOperation stores in the context.
   */
  private static final String ITEM_RESTORE_TEMPLATE =
      "The item was restored in the account ${??,accountName}, " +
          "the item id is ${??,restoredId}.";

  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long elapsedTime) {
    String subject = getCommercialModuleName() + " Notification, " + this
        .getDescName() + " completed.";
    String text = "This is an automated notification from " + getModuleName() +
        " about " + this.getDescName() + ".\n\n";

    text = text + "Operation " + this.getDescName() + " Completed.\n";
    text = text + notificationText(ITEM_RESTORE_TEMPLATE);
    text = text + "\n";
    text = text + "Operation Id: " + getUUId().toString() + "\n";
    text = text + "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text = text + "\n";
    text = text + getOperationInfo();
    text = text + "\n";
    text = text + getDigestWarningString();

    // With debugInfo the raw parameter and context maps are appended, including restoredId.
    if(debugInfo) {
      text = text + "- debug info -\n";
      text = text + " -- parameters --\n";
      text = text + TextUtils.dumpMap(getParametersMap());
      text = text + " -- context --\n";
      text = text + TextUtils.dumpMap(getContext().getMap());
    }

    return new ZESimpleNotification(this.getNotificationGroup(), subject,
        text, this.getOperationCompletedNotificationLevel(), getUUId().toString(),
        additionalNotificationEmails());
  }

  public OperationGroupSet getOperationGroups() {
    return new OperationGroupSet(
        OperationGroup.BACKUP,
        OperationGroup.RESTORE,
        OperationGroup.ITEM
    );
  }

  public void setAccountName(String accountName) {
    setParameter("accountName", accountName);
  }

  public void setItemId(int id) {
    setParameter("itemId", id);
  }

  public void setDeepRestore(boolean deep) {
    setParameter("deepRestore", deep);
  }

  /**
   * Stored in a field rather than as a parameter, so the folder is not listed by getOperationInfo.
   */
  public void setFolder(String folderPath) {
    this.folderPath = folderPath;
  }

  @Override
  public boolean mustNotify() {
    return true;
  }
}
