/*
 * Clears one account's mobile password on behalf of an admin, including a delegated one. The
 * account comes from the "account" parameter, and its mailbox is then opened. The password is
 * unset through an AccountConfigSetter bound to that mailbox, and the account's cached
 * authentication is then evicted. A failed account lookup or mailbox access returns an encoded
 * error instead of throwing.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.core.config.AccountConfigSetter;
import com.jalretia.core.config.AccountConfigSetterProvider;
import com.jalretia.lib.Error.UnableToAccessAccountError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.mobile.v2.engine.authentication.CacheAuthenticationMechanismFactory;
import com.jalretia.op.ModuleName;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoUnsetAccountMobilePasswordHandler extends ZEPAPIHandler
{
	private final Provisioning                          mProvisioning;
	private final MailboxManager                        mMailboxManager;
	private final CacheAuthenticationMechanismFactory   mCacheAuthenticationMechanismFactory;
	private final AccountConfigSetterProvider mAccountConfigProvider;

	@Inject
	public DoUnsetAccountMobilePasswordHandler(
		Provisioning                          provisioning,
		AccountConfigSetterProvider accountConfigProvider,
		MailboxManager                        mailboxManager,
		CacheAuthenticationMechanismFactory   cacheAuthenticationMechanismFactory)
	{
		mAccountConfigProvider = accountConfigProvider;
		mProvisioning = provisioning;
		mMailboxManager = mailboxManager;
		mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
	}

	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
	{
		String accountString = context.getParameter("account");
		// A null result means neither lookup matched, and the request ends with
		// UnableToFindAccountError naming the raw parameter value.
		Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountString);

		ZEPAPIResponse resp = new ZEPAPIResponse();

		if (account == null) {
			return encodeError(new UnableToFindAccountError(accountString));
		}

		Mailbox mailbox;
		try
		{
			mailbox = mMailboxManager.getMailboxByAccount(account);
		}
		catch (ZimbraException e)
		{
			// The ZimbraException message is passed into the error, so the caller sees why the
			// mailbox could not be opened.
			return encodeError(new UnableToAccessAccountError(accountString,e.getMessage()));
		}
		AccountConfigSetter accountConfig = mAccountConfigProvider.get(mailbox);
		// The unset is made through the setter obtained for this mailbox, so it applies only to
		// this account.
		accountConfig.unsetMobilePassword();

		// This runs after the unset, so later authentications cannot be served from a cache that
		// still holds the old password.
		mCacheAuthenticationMechanismFactory.removeCachedAuthentication(account);

		// The setter is closed only after both the unset and the cache eviction have run.
		accountConfig.close();
		resp.setMessage(ModuleName.MOBILE.getCommercialName() + " password removed for " + account.getName());

		return resp.setOk();
	}

	@Override
	public boolean allowDelegatedAdmin(ZEPAPIContext context)
	{
		return true;
	}
}
