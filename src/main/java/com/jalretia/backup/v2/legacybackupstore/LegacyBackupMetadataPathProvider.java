/*
 * Works out where legacy backup metadata lives on disk: an account's account_info file under the
 * configured backup path, and an item's metadata file under the default store's root. Item lookups
 * check the store itself. They prefer the live file, then the same name with a .del suffix, and
 * fall back to the live path when neither exists.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class LegacyBackupMetadataPathProvider {
  private final BackupProperties      mBackupProperties;
  private final LegacyBackupStoreProvider mBackupStoreProvider;

  @Inject
  public LegacyBackupMetadataPathProvider(
      BackupProperties backupProperties,
      LegacyBackupStoreProvider backupStoreProvider
  ) {
    mBackupProperties = backupProperties;
    mBackupStoreProvider = backupStoreProvider;
  }

  /**
   * Pure path arithmetic with no file access, giving <backup path>/accounts/<account
   * id>/account_info.
   */
  public AbsolutePath getPath(
      ZimbraId accountId
  ) {
    return new AbsolutePath(
        mBackupProperties.getBackupPath()
    ).addChild(
        "accounts"
        ).addChild(
            accountId.getId()
        ).addChild(
            "account_info"
        );
  }

  public AbsolutePath getPath(
      ZimbraItemId itemId
  ) throws VfsError {
    // accountId holds the item id, not the account's, as text. For example, item id 7 gives
    // directory "07" and id 1234 gives "34", while the file itself keeps the full id.
    String accountId = String.valueOf(itemId.getItemId());
    // items are grouped in directories named after the last two digits of the id
    String fileBaseName = accountId.length() == 1 ? ("0" + accountId) : accountId.substring(
        accountId.length() - 2
    );

    File accountInfoStandardFile = mBackupStoreProvider
        .getDefaultStoreAccessor()
        .getRoot()
        .resolveDirectory("accounts")
        .resolveDirectory(itemId.getAccountId().getId())
        .resolveDirectory("items")
        .resolveDirectory(fileBaseName)
        .resolveFile(accountId);

    // Each exists() probe is awaited with syncAndGet, so a lookup costs up to two checks and any
    // VfsError propagates to the caller.
    if (accountInfoStandardFile.exists().syncAndGet()) {
      return accountInfoStandardFile.getPath();
    }

    File accountInfoDeletedFile = mBackupStoreProvider
        .getDefaultStoreAccessor()
        .getRoot()
        .resolveDirectory("accounts")
        .resolveDirectory(itemId.getAccountId().getId())
        .resolveDirectory("items")
        .resolveDirectory(fileBaseName)
        .resolveFile(accountId + ".del");
    if (accountInfoDeletedFile.exists().syncAndGet()) {
      return accountInfoDeletedFile.getPath();
    }

    // Neither file exists, so the live path is returned and a new item gets the standard name
    // rather than the .del one.
    return accountInfoStandardFile.getPath();
  }
}
