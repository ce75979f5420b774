/*
 * Picks an account filter for an optional restriction set, so callers need not special-case a
 * missing set.
 */
package com.jalretia.lib.filters;

import com.jalretia.backup.v2.BackupAccount;

import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.lib.Filter;

public class AccountFilterFactory
{
  public Filter<BackupAccount> getFilter(@Nullable Set<String> accountList)
  {
    // A null or empty set means no restriction and yields a pass-all filter; otherwise only
    // accounts whose id is in the set, or whose name ends with a listed domain, get through.
    if (accountList != null && !accountList.isEmpty()) {
      return new FilterAccountsInList(accountList);
    }

    return new FilterPassAll<BackupAccount>();
  }

  public Filter<BackupAccount> getDomainFilter(@Nullable Set<String> domainList)
  {
    if (domainList != null && !domainList.isEmpty()) {
      return new FilterAccountsInDomain(domainList);
    }

    return new FilterPassAll<BackupAccount>();
  }
}
