// Stand-in for the host mail server's API (org.openzal.zal): the states of an account (attribute zimbraAccountStatus).
package org.openzal.zal;

import org.jetbrains.annotations.Nullable;

public enum AccountStatus
{
  active, maintenance, locked, lockout, pending, closed;

  public static final String ACCOUNT_STATUS_ACTIVE      = "active";
  public static final String ACCOUNT_STATUS_MAINTENANCE = "maintenance";
  public static final String ACCOUNT_STATUS_LOCKED      = "locked";
  public static final String ACCOUNT_STATUS_LOCKOUT     = "lockout";
  public static final String ACCOUNT_STATUS_PENDING     = "pending";
  public static final String ACCOUNT_STATUS_CLOSED      = "closed";

  @Nullable
  public static AccountStatus fromString(@Nullable String status)
  {
    if (status == null)
    {
      return null;
    }
    for (AccountStatus value : values())
    {
      if (value.name().equalsIgnoreCase(status))
      {
        return value;
      }
    }
    return null;
  }
}
