// Stand-in for the host mail server's API (org.openzal.zal): the blob store of one volume.
package org.openzal.zal;

import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public interface Store
{
  String getVolumeId();

  String getVolumeName();

  String getRootPath();

  boolean isCompressed();

  long getCompressionThreshold();

  /**
   * Path of the file holding revision `revision` of item `itemId`.
   */
  String getBlobPath(int mailboxId, int itemId, int revision);

  /**
   * Directory holding all the blobs of a mailbox.
   */
  String getMailboxDirPath(int mailboxId);

  /**
   * Null when the blob file does not exist.
   */
  @Nullable
  MailboxBlob getMailboxBlob(Mailbox mailbox, int itemId, int revision);

  /**
   * Puts the content of `blob` at the place of revision `revision` of item `itemId`.
   */
  MailboxBlob link(Blob blob, Mailbox mailbox, int itemId, int revision) throws IOException;

  /**
   * Deletes the given blobs of the mailbox, or (blobs == null) all of its blobs; true when nothing is left of them.
   */
  boolean delete(Mailbox mailbox, @Nullable Iterable<MailboxBlob> blobs) throws IOException;
}
