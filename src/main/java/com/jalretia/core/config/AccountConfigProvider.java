/*
 * Builds a fresh AccountConfig per call, which loads the mailbox's metadata again.
 */
package com.jalretia.core.config;

import com.google.inject.Singleton;

import org.openzal.zal.Mailbox;

@Singleton
public class AccountConfigProvider
{
	public AccountConfig getAccountConfig(Mailbox mailbox)
	{
		return new AccountConfig(mailbox);
	}
}
