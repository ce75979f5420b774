/*
 * Item visitor used once a whole account is due for purge. Each visited item's id goes into the
 * item purge list and the digests of all its states go into the purge digest list, with no age
 * test.
 */
package com.jalretia.backup.v2;

import org.jetbrains.annotations.NotNull;

public class AddItemIntoPurgeListVisitor extends BackupItemVisitor
{
  private final PurgeDigestList mPurgeDigestList;
  private final ItemPurgeList   mPurgeItemList;
  private final PurgeDigestList mWhiteDigestList;

  public AddItemIntoPurgeListVisitor(
    PurgeDigestList whiteDigestList, PurgeDigestList purgeDigestList, ItemPurgeList purgeItemsList
  )
  {
    mPurgeDigestList = purgeDigestList;
    mWhiteDigestList = whiteDigestList;
    mPurgeItemList = purgeItemsList;
  }

  @Override
  public void _visit(
    @NotNull BackupItem entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo
  ) throws Exception
  {
    mPurgeItemList.append(entry.getId());
    appendDigestsToList(entry, contentAccessorFactory, mPurgeDigestList);
  }
}
