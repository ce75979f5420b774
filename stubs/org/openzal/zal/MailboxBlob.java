// Stand-in for the host mail server's API (org.openzal.zal): a blob linked to a mailbox item revision.
package org.openzal.zal;

public interface MailboxBlob extends Blob
{
  Blob getLocalBlob();

  Mailbox getMailbox();

  int getItemId();

  int getRevision();

  @Override
  MailboxBlob setDigest(String digest);

  @Override
  MailboxBlob setSize(long size);
}
