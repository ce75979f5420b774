// Stand-in for the host mail server's API (org.openzal.zal): a per-mailbox change listener; the mailbox calls notifyChanges for every change of its items.
package org.openzal.zal;

public interface Listener
{
  void setStoreContext(MailboxSessionProxy sessionProxy);

  MailboxSessionProxy getStoreContext();

  void notifyChanges(long mailboxId, ItemChange change);

  void sessionClosed();
}
