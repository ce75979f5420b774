// Stand-in for the host mail server's API (org.openzal.zal): who performs a mailbox operation.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

public class OperationContext
{
  @NotNull private final Account mAccount;
  private final boolean mAsAdmin;

  public OperationContext(@NotNull Account account)
  {
    this(account, false);
  }

  public OperationContext(@NotNull Account account, boolean asAdmin)
  {
    mAccount = account;
    mAsAdmin = asAdmin;
  }

  @NotNull
  public Account getAccount()
  {
    return mAccount;
  }

  public boolean isAsAdmin()
  {
    return mAsAdmin;
  }
}
