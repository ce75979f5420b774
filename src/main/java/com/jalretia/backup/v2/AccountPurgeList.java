/*
 * Collects account ids as strings in a HashSet, so appending the same account twice keeps one
 * entry.
 */
package com.jalretia.backup.v2;

import java.util.HashSet;
import java.util.Set;

import org.openzal.zal.ZimbraId;

public class AccountPurgeList
{
  private final Set<String> mAccountsPurged;

  public AccountPurgeList()
  {
    mAccountsPurged = new HashSet<String>(  );
  }

  public void append(ZimbraId account) {
    mAccountsPurged.add(account.getId());
  }

  public boolean contains(ZimbraId account)
  {
    return mAccountsPurged.contains(account.getId());
  }

  public Set<String> getList()
  {
    // Returns the live set, so a later clean also empties a set obtained from here.
    return mAccountsPurged;
  }

  public void clean()
  {
    mAccountsPurged.clear();
  }

  public int size()
  {
    return mAccountsPurged.size();
  }
}
