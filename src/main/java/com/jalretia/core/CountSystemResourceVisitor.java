/*
 * Visitor that counts only accounts flagged as system resources, ignoring all others.
 * getNumAccount returns the running total as a long.
 */
package com.jalretia.core;

import org.openzal.zal.Account;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.ZimbraException;

public class CountSystemResourceVisitor implements SimpleVisitor<Account> {
    private long mNumAccount = 0l;

    @Override
    public void visit(final Account account) throws ZimbraException {
        if (account.isIsSystemResource()) {
            ++mNumAccount;
        }
    }

    public long getNumAccount() {
        return mNumAccount;
    }
}
