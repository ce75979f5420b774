/*
 * Tallies the accounts it visits that are hosted on the given server or have no mail host. It
 * splits mobile-sync and backup counts into all and paid, where paid means neither a system nor a
 * calendar resource. Counters only grow, so read them after the visit ends.
 */
package com.jalretia.core;

import com.jalretia.backup.BackupModule;

import org.openzal.zal.Account;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.ZimbraException;

public class LocalCountAccountVisitor implements SimpleVisitor<Account> {
	private int mNumMailboxes;
	private int mNumMobileEnabled;
	private int mNumPaidMobileEnabled;
	private int mNumBackupEnabled;
	private int mNumPaidBackupEnabled;
	private int mNumAccount;
	private final String mServerName;

	public LocalCountAccountVisitor(String serverName){
		mServerName = serverName;
	}

	@Override
	public void visit(Account account) throws ZimbraException {
		if( account.getMailHost() == null || account.getMailHost().equals(mServerName)) {
			mNumMailboxes += 1;
			if(account.isFeatureMobileSyncEnabled()) {
				mNumMobileEnabled += 1;
				if(!account.isIsSystemResource() && !account.isCalendarResource()) {
					mNumPaidMobileEnabled += 1;
				}
			}
			if(BackupModule.isBackupEnabled(account)) {
				mNumBackupEnabled += 1;
				if(!account.isIsSystemResource() && !account.isCalendarResource()) {
					mNumPaidBackupEnabled += 1;
				}
			}
		}
		// Counts every local non-resource account, whatever its features: three local accounts,
		// one a calendar resource, give mNumMailboxes 3 and mNumAccount 2.
		if(((account.getMailHost() == null || account.getMailHost().equals(mServerName)) && (!account.isIsSystemResource() && !account.isCalendarResource()))){
			mNumAccount += 1;
		}
	}

	public int getNumMailboxes() { return mNumMailboxes; }
	public int getNumMobileEnabled() { return mNumMobileEnabled; }
	public int getNumPaidMobileEnabled() { return mNumPaidMobileEnabled; }
	public int getNumBackupEnabled() { return mNumBackupEnabled; }
	public int getNumPaidBackupEnabled() { return mNumPaidBackupEnabled; }
	public int getNumAccount() {return mNumAccount; }
}
