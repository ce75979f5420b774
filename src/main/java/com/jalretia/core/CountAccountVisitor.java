/*
 * Visitor that sorts visited accounts by kind. Each visit first adds the account's mail-alias
 * count to a running total. It then increments exactly one of four counters (external, system
 * resource, calendar resource or regular account), tested in that order. The getters return the
 * totals accumulated so far.
 */
package com.jalretia.core;

import org.openzal.zal.Account;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.ZimbraException;

public class CountAccountVisitor implements SimpleVisitor<Account> {

  private int mNumAccount;
  private int mNumExternalAccount;
  private int mNumAccountAlias;
  private int mNumSystemResource;
  private int mNumCalResource;

  public CountAccountVisitor() {
    // Only mNumAccount is set explicitly; the other counters start at the int default of 0.
    mNumAccount = 0;
  }

  @Override
  public void visit(Account account) throws ZimbraException {
    // A null alias list adds nothing to the alias total.
    if (account.getMailAlias() != null) {
      mNumAccountAlias += account.getMailAlias().size();
    }
    // The first matching flag wins. An account that is both external and a system resource counts
    // only as external, and only accounts matching none of the flags count as regular.
    if (account.isIsExternalVirtualAccount()) {
      ++mNumExternalAccount;
    } else if (account.isIsSystemResource()) {
      ++mNumSystemResource;
    } else if (account.isCalendarResource()) {
      ++mNumCalResource;
    } else {
      ++mNumAccount;
    }
  }

  public int getNumAccount() {
    return mNumAccount;
  }

  public int getNumExternalAccount() {
    return mNumExternalAccount;
  }

  public int getNumAccountAlias() {
    return mNumAccountAlias;
  }

  public int getNumSystemResource() {
    return mNumSystemResource;
  }

  public int getNumCalResource() {
    return mNumCalResource;
  }
}
