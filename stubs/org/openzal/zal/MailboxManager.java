// Stand-in for the host mail server's API (org.openzal.zal): finds and creates the mailboxes of local accounts.
package org.openzal.zal;

import java.util.Set;

public interface MailboxManager
{
  Mailbox getMailboxByAccount(Account account);

  Mailbox getMailboxByAccountId(String accountId);

  Mailbox getMailboxById(long mailboxId);

  int getMailboxCount();

  Set<Integer> getMailboxGroupSet();

  int[] getMailboxIds();

  void addListener(MailboxManagerListener listener);

  void removeListener(MailboxManagerListener listener);
}
