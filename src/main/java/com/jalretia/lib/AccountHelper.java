/*
 * Turns an address into a display name by asking the Provisioning given at construction for the
 * account on every getName call; when no account matches, the address itself is returned, and
 * otherwise ZEUtils.getAccountName decides the name.
 */
package com.jalretia.lib;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Looks up an address and gives the name to show for it: the account's display name when it has
 * one, else the address itself.
 */
public class AccountHelper
{
  private final String       mAddress;
  private final Provisioning mProvisioning;

  public AccountHelper(@NotNull String address, @NotNull Provisioning provisioning)
  {
    mAddress = address;
    mProvisioning = provisioning;
  }

  public String getName()
  {
    // Looked up anew on each call; the helper keeps no result between calls.
    Account account = mProvisioning.getAccountByName(mAddress);
    if (account == null)
    {
      return mAddress;
    }
    return ZEUtils.getAccountName(account);
  }
}
