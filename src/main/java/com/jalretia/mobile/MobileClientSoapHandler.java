/*
 * Handles authenticated, non-admin SOAP requests that query, generate or remove the mobile device
 * password of the target account. handleRequest resolves the account and its mailbox and
 * dispatches on the node name to one of three helpers. They write isSet into the response, plus
 * newPassword when a new password is generated. Changes go through an AccountConfigSetter closed
 * in a finally block, and after each change the account's cached authentication is removed. Errors
 * are written as JSON under the error key instead of being thrown.
 */
package com.jalretia.mobile;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.config.AccountConfig;
import com.jalretia.core.config.AccountConfigSetter;
import com.jalretia.core.config.AccountConfigSetterProvider;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.mobile.utils.PasswordGenerator;
import com.jalretia.mobile.v2.engine.authentication.CacheAuthenticationMechanismFactory;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.SoapHandler;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;
import org.openzal.zal.soap.ZimbraExceptionContainer;

@Singleton
public class MobileClientSoapHandler implements SoapHandler
{
  private final Provisioning                    mProvisioning;
  private final MailboxManager                  mMailboxManager;
  private final AccountConfigSetterProvider     mAccountConfigProvider;
  private final CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;
  private final PasswordGenerator mPasswordGenerator;

  @Inject
  public MobileClientSoapHandler(
      Provisioning provisioning,
      MailboxManager mailboxManager,
      AccountConfigSetterProvider accountConfigProvider,
      CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory
  )
  {
    mProvisioning = provisioning;
    mMailboxManager = mailboxManager;
    mAccountConfigProvider = accountConfigProvider;
    mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
    mPasswordGenerator = new PasswordGenerator();
  }

  @Override
  public boolean needsAdminAuthentication(ZimbraContext zimbraContext)
  {
    return false;
  }

  @Override
  public boolean needsAuthentication(ZimbraContext zimbraContext)
  {
    return true;
  }

  @Override
  public void handleRequest(
    ZimbraContext zimbraContext,
    SoapResponse soapResponse,
    ZimbraExceptionContainer zimbraExceptionContainer)
  {
    try
    {
      Account account = mProvisioning.getAccountById(zimbraContext.getTargetAccountId());
      final String requestedFunction = zimbraContext.getNodeName();
      Mailbox mailbox = mMailboxManager.getMailboxByAccount(account);

      // Any other node name leaves the response empty.
      if (requestedFunction.equals("GetDevicePasswordRequest"))
      {
        getDevicePassword(soapResponse, mailbox);
      }
      else if (requestedFunction.equals("RemoveDevicePasswordRequest"))
      {
        removeDevicePassword(soapResponse, mailbox);
      }
      else if (requestedFunction.equals("SetDevicePasswordRequest"))
      {
        setDevicePassword(soapResponse, mailbox);
      }
    }
    catch (ZxError error)
    {
      // ZxError already carries its own JSON; any other exception is wrapped in a GenericError
      // first.
      soapResponse.setValue("error", error.toJSON().toString());
    }
    catch (Exception ex)
    {
      GenericError error = new GenericError(ex);
      soapResponse.setValue("error", error.toJSON().toString());
    }
  }

  private void getDevicePassword(SoapResponse response, Mailbox mailbox)
  {
    final AccountConfig accountConfig = new AccountConfig(mailbox);
    // Only whether a value is stored is reported; the stored value itself is never returned.
    final String sha1password = accountConfig.getMobilePassword();

    response.setValue("isSet", !sha1password.isEmpty());
  }

  private void setDevicePassword(SoapResponse response, Mailbox mailbox) throws ZxError
  {
    // A fresh password is generated on every set request, replacing any previous one. It is
    // returned in the response once; getDevicePassword later reports only isSet.
    final String password = mPasswordGenerator.generatePassword();
    final AccountConfigSetter accountConfigSetter = mAccountConfigProvider.get(mailbox);

    try
    {
      accountConfigSetter.setMobilePassword(password);
      // The cache entry is dropped only after the new password is stored; if storing throws, the
      // cache is left as it was and the setter is still closed.
      mCacheAuthenticationMechanismFactory.removeCachedAuthentication(mailbox.getAccount());

      response.setValue("isSet", true);
      response.setValue("newPassword", password);
    }
    finally
    {
      accountConfigSetter.close();
    }
  }

  private void removeDevicePassword(SoapResponse response, Mailbox mailbox) throws ZxError
  {
    AccountConfigSetter accountConfigSetter = mAccountConfigProvider.get(mailbox);

    try
    {
      accountConfigSetter.unsetMobilePassword();
      // Same order as in setDevicePassword: unset first, then clear cached authentication, then
      // report isSet false.
      mCacheAuthenticationMechanismFactory.removeCachedAuthentication(mailbox.getAccount());

      response.setValue("isSet", false);
    }
    finally
    {
      accountConfigSetter.close();
    }
  }
}
