/*
 * Chooses a repair by item type. Messages and chats, matched case-insensitively against the type
 * string of the first state, go to the email fix, and everything else goes to the generic fix. The
 * chosen fix's result is returned, and its new digests are kept for getNewDigests.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.MetadataState;

import java.util.Set;

import org.openzal.zal.MailItemType;

public class BackupItemInBackupContentFix implements BackupItemContentFix
{
  private final BackupEmailContentFix     mBackupEmailContentFix;
  private final BackupItemContentFixImpl  mBackupItemContentFix;
  /**
   * Refers to the digest set of whichever delegate ran last, and stays unset until the first
   * resolve call.
   */
  private Set<String>                     mDigests;

  @Inject
  public BackupItemInBackupContentFix(BackupEmailContentFix backupEmailContentFix, BackupItemContentFixImpl backupItemContentFix)
  {
    mBackupEmailContentFix = backupEmailContentFix;
    mBackupItemContentFix = backupItemContentFix;
  }
  @Override
  public boolean resolveContentIssuesInMetadata(
    BackupItem entry,
    ContentAccessorFactory contentAccessorFactory)
  {
    // This needs at least one state; a missing type reads as an empty string and so takes the
    // generic path.
    String type = entry.getMetadata().getStates().get(0).getContainer().optString("type", "");
    boolean fixed;
    if (type.equalsIgnoreCase(MailItemType.MESSAGE.toString()) || type.equalsIgnoreCase(MailItemType.CHAT.toString()))
    {
      fixed = mBackupEmailContentFix.resolveContentIssuesInMetadata(entry, contentAccessorFactory);
      mDigests = mBackupEmailContentFix.getNewDigests();
    }
    else
    {
      fixed = mBackupItemContentFix.resolveContentIssuesInMetadata(entry, contentAccessorFactory);
      mDigests = mBackupItemContentFix.getNewDigests();
    }
    return fixed;
  }

  @Override
  public Set<String> getNewDigests()
  {
    return mDigests;
  }
}
