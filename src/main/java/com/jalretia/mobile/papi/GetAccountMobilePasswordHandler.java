/*
 * Answers an admin request for an account's mobile password. The handler resolves the "account"
 * parameter to an account and then to its mailbox, and reads the stored mobile password from that
 * mailbox's account config. The reply carries a readable message and an "isSet" JSON flag. A
 * failed account or mailbox lookup returns an encoded error response instead of throwing.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.core.config.AccountConfig;
import com.jalretia.core.config.AccountConfigProvider;
import com.jalretia.core.config.AccountConfigSetter;
import com.jalretia.lib.Error.UnableToAccessAccountError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.op.ModuleName;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetAccountMobilePasswordHandler extends ZEPAPIHandler
{
	private final Provisioning     mProvisioning;
	private final MailboxManager   mMailboxManager;
	private final AccountConfigProvider mAccountConfigProvider;

	@Inject
	public GetAccountMobilePasswordHandler(
		Provisioning                     provisioning,
		AccountConfigProvider accountConfigProvider,
		MailboxManager                   mailboxManager)
	{
		mAccountConfigProvider = accountConfigProvider;
		mProvisioning = provisioning;
		mMailboxManager = mailboxManager;
	}

	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
	{
		String accountString = context.getParameter("account");

		ZEPAPIResponse resp = new ZEPAPIResponse();

		// The parameter may hold either an account name or an id; a null result is reported as an
		// unknown account.
		Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountString);
		if (account == null)
		{
			return encodeError(new UnableToFindAccountError(accountString));
		}

		Mailbox mailbox;
		try
		{
			mailbox = mMailboxManager.getMailboxByAccount(account);
		} catch (ZimbraException e) {
			// The mailbox-access failure becomes an error response that carries the exception
			// message.
			return encodeError(new UnableToAccessAccountError(accountString,e.getMessage()));
		}
		AccountConfig accountConfig = mAccountConfigProvider.getAccountConfig(mailbox);

		String sha1password = accountConfig.getMobilePassword();
		if (! sha1password.isEmpty())
		{
			// A stored value that already starts with MOBILE_PASSWORD_PREFIX is returned
			// unchanged; any other value gets a label, so a stored "abc" is reported as "SHA1:
			// abc".
			resp.setMessage(sha1password.startsWith(AccountConfigSetter.MOBILE_PASSWORD_PREFIX) ? sha1password : "SHA1: " + sha1password);
		}
		else
		{
			resp.setMessage(ModuleName.MOBILE.getCommercialName() + " password not set for " + account.getName());
		}

		// The flag uses the same emptiness test as the message, so callers need not parse the
		// text.
		resp.json().put("isSet", ! sha1password.isEmpty());

		return resp.setOk();
	}

	@Override
	public boolean allowDelegatedAdmin(ZEPAPIContext context)
	{
		// Delegated admins are allowed to call this handler.
		return true;
	}

	@Override
	public boolean needsModuleEnabled()
	{
		// The handler answers even when the mobile module is not enabled.
		return false;
	}
}
