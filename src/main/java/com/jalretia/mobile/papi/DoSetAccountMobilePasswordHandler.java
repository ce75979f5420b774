/*
 * Admin API handler, open to delegated admins, that sets an account's mobile password and then
 * removes the account's cached authentication. The account parameter may be a name or an id,
 * resolved by ZEUtils.getAccountByNameOrId. Unlike the other handlers here, failures are thrown as
 * errors instead of being encoded into the response. The password is written through an
 * AccountConfigSetter obtained for the account's mailbox, and the setter is closed afterwards.
 */
package com.jalretia.mobile.papi;

import com.google.inject.Inject;
import com.jalretia.core.config.AccountConfigSetter;
import com.jalretia.core.config.AccountConfigSetterProvider;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.Error.MissingValueForParameterError;
import com.jalretia.lib.Error.UnableToAccessAccountError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.mobile.v2.engine.authentication.CacheAuthenticationMechanismFactory;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class DoSetAccountMobilePasswordHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private MailboxManager mMailboxManager;
  private CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;
  private final AccountConfigSetterProvider mAccountConfigProvider;

  @Inject
  public DoSetAccountMobilePasswordHandler(
      Provisioning provisioning,
      AccountConfigSetterProvider accountConfigProvider,
      MailboxManager mailboxManager,
      CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory
  )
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
    Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountString);
    String password;
    try
    {
      // Only this parameter's lookup is guarded; a missing account parameter propagates from
      // getParameter above as is.
      password = context.getParameter("password");
    }
    catch (KeyNotFoundError zeKeyNotFound)
    {
      // This runs before the null-account check, so a request with an unknown account and no
      // password reports the missing password first.
      throw new MissingValueForParameterError("password");
    }

    if (account == null)
    {
      throw new UnableToFindAccountError(accountString);
    }

    Mailbox mailbox;
    try
    {
      mailbox = mMailboxManager.getMailboxByAccount(account);
    }
    catch (ZimbraException e)
    {
      // Keeps the account string as the caller passed it, name or id, plus the original exception
      // message.
      throw new UnableToAccessAccountError(accountString, e.getMessage());
    }

    AccountConfigSetter accountConfigSetter = mAccountConfigProvider.get(mailbox);
    try {
      // The cache is cleared only if the password write did not throw.
      accountConfigSetter.setMobilePassword(password);
      mCacheAuthenticationMechanismFactory.removeCachedAuthentication(account);
    } finally {
      // Close sits in finally so the setter is released even when setMobilePassword or the cache
      // removal throws.
      accountConfigSetter.close();
    }
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // The ok response carries no body.
    return resp.setOk();
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    return true;
  }
}
