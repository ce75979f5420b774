// Stand-in for the host mail server's API (org.openzal.zal): issues auth tokens for accounts the host holds.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

public class AuthProvider
{
  /**
   * A new token for the account, an admin token when the account is an admin.
   */
  @NotNull
  public static ZAuthToken getAuthToken(@NotNull Account account)
  {
    boolean admin = account.isIsAdminAccount();
    boolean delegatedAdmin = account.isIsDelegatedAdminAccount();
    return new ZAuthToken(AuthToken.issue(account.getId(), admin || delegatedAdmin, delegatedAdmin).getValue());
  }
}
