// Stand-in for the host mail server's API (org.openzal.zal): callbacks on mailbox life events, registered with MailboxManager.addListener.
package org.openzal.zal;

public interface MailboxManagerListener
{
  void mailboxAvailable(Mailbox mailbox);

  void mailboxLoaded(Mailbox mailbox);

  void mailboxCreated(Mailbox mailbox);

  void mailboxDeleted(String accountId);
}
