// Stand-in for the host mail server's API (org.openzal.zal): the session a Listener is registered under (mailbox, session name, account).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

public class MailboxSessionProxy
{
  private final int mMailboxId;
  @NotNull private final String mName;
  @NotNull private final String mAccountId;
  @NotNull private final Listener mListener;

  public MailboxSessionProxy(int mailboxId, @NotNull String name, @NotNull String accountId, @NotNull Listener listener)
  {
    mMailboxId = mailboxId;
    mName = name;
    mAccountId = accountId;
    mListener = listener;
  }

  public int getMailboxId()
  {
    return mMailboxId;
  }

  @NotNull
  public String getName()
  {
    return mName;
  }

  @NotNull
  public String getAccountId()
  {
    return mAccountId;
  }

  @NotNull
  public Listener getListener()
  {
    return mListener;
  }
}
