// Stand-in for the host mail server's API (org.openzal.zal): a whole item-table row as the tree reads it.
package org.openzal.zal;

import org.jetbrains.annotations.Nullable;

public class FullItemInfo extends PlacedItemInfo
{
  public final byte type;
  public final int parentId;
  public final int indexId;
  public final int imapId;
  public final long size;
  @Nullable public final String locator;
  @Nullable public final String blobDigest;
  public final int unreadCount;
  public final int flags;
  @Nullable public final String tags;
  @Nullable public final String subject;
  @Nullable public final String name;
  @Nullable public final String metadata;
  public final int modContent;
  public final long dateChanged;
  @Nullable public final String uuid;
  public final int mailboxId;

  public FullItemInfo(int itemId, byte type, int parentId, int folderId, int indexId, int imapId, long date, long size,
                      @Nullable String locator, @Nullable String blobDigest, int unreadCount, int flags,
                      @Nullable String tags, @Nullable String subject, @Nullable String name, @Nullable String metadata,
                      int sequence, int modContent, long dateChanged, @Nullable String uuid, int mailboxId)
  {
    super(itemId, folderId, sequence, date);
    this.type = type;
    this.parentId = parentId;
    this.indexId = indexId;
    this.imapId = imapId;
    this.size = size;
    this.locator = locator;
    this.blobDigest = blobDigest;
    this.unreadCount = unreadCount;
    this.flags = flags;
    this.tags = tags;
    this.subject = subject;
    this.name = name;
    this.metadata = metadata;
    this.modContent = modContent;
    this.dateChanged = dateChanged;
    this.uuid = uuid;
    this.mailboxId = mailboxId;
  }
}
