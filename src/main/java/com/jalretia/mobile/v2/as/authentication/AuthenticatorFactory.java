/*
 * Builds an AuthenticationMechanism for each request. For a local account, getAuthenticator places
 * a LocalAuthenticationMechanism behind the cache mechanism as its fallback. That inner class uses
 * this factory's mailbox, device and config managers. Its checks run in a fixed order: device
 * status first, then the password, and only when both pass does it build the Context from the
 * account and the request. Accounts on another server return before the inner class is created.
 */
package com.jalretia.mobile.v2.as.authentication;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.config.AccountConfig;
import com.jalretia.core.config.AccountConfigProvider;
import com.jalretia.core.config.AccountConfigSetter;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.exceptions.authentication.DeviceSuspendedAuthenticationException;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationCredentialException;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;
import com.jalretia.mobile.v2.as.exceptions.authentication.WrongServerException;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.mobile.v2.engine.authentication.AccountValidator;
import com.jalretia.mobile.v2.engine.authentication.CacheAuthenticationMechanism;
import com.jalretia.mobile.v2.engine.authentication.CacheAuthenticationMechanismFactory;
import com.jalretia.mobile.v2.engine.authentication.RemoteAuthenticationMechanism;
import com.jalretia.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.mobile.v2.engine.devices.DeviceDbManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.openzal.zal.Account;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

/**
 * Chooses how a request is authenticated. The account must pass AccountValidator. An account of
 * this server is checked through the authentication cache, whose fallback checks the device status
 * and the password here: the account's mobile password when one is set, otherwise the account
 * password. An account of another server is asked to its server when allowRemote is set (the
 * Autodiscover case), otherwise refused with WrongServerException.
 */
@Singleton
public class AuthenticatorFactory
{
  /**
   * Resolves the username to an Account; every later branch of getAuthenticator works on that
   * account.
   */
  private final AccountValidator                    mAccountValidator;
  private final Provisioning                        mProvisioning;
  /**
   * Builds the cache-backed mechanism that wraps the local check for accounts of this server.
   */
  private final CacheAuthenticationMechanismFactory mCacheAuthenticationMechanismFactory;
  private final ZEClientHelper                      mClientHelper;
  private final MailboxManager                      mMailboxManager;
  private final DeviceDbManager                     mDeviceDbManager;
  private final AccountConfigProvider               mAccountConfigProvider;

  @Inject
  public AuthenticatorFactory(
    AccountValidator accountValidator,
    Provisioning provisioning,
    CacheAuthenticationMechanismFactory cacheAuthenticationMechanismFactory,
    ZEClientHelper clientHelper,
    MailboxManager mailboxManager,
    DeviceDbManager deviceDbManager,
    AccountConfigProvider accountConfigProvider
  )
  {
    mAccountValidator = accountValidator;
    mProvisioning = provisioning;
    mCacheAuthenticationMechanismFactory = cacheAuthenticationMechanismFactory;
    mClientHelper = clientHelper;
    mMailboxManager = mailboxManager;
    mDeviceDbManager = deviceDbManager;
    mAccountConfigProvider = accountConfigProvider;
  }

  /**
   * allowRemote only decides between forwarding and refusing when the account lives on another
   * server; for a local account it has no effect.
   */
  public AuthenticationMechanism getAuthenticator(ClientRequestInfo clientRequestInfo, boolean allowRemote)
    throws InvalidAuthenticationException
  {
    Account account = mAccountValidator.validate(clientRequestInfo.getUsername());

    if( !mProvisioning.onLocalServer(account) )
    {
      if( !allowRemote )
      {
        throw new WrongServerException("Account " + account.getName() + " is served by " + account.getServerHostname());
      }
      // Built from the client helper, the account and the request exactly as received.
      return new RemoteAuthenticationMechanism(mClientHelper, account, clientRequestInfo);
    }

    CacheAuthenticationMechanism mechanism = mCacheAuthenticationMechanismFactory.create(account, clientRequestInfo);
    // The local check is only installed as the cache mechanism's fallback; whether and when it
    // runs is up to that mechanism.
    mechanism.setFallback(new LocalAuthenticationMechanism(account, clientRequestInfo));
    return mechanism;
  }

  private class LocalAuthenticationMechanism implements AuthenticationMechanism
  {
    private final Account                 mAccount;
    private final ClientRequestInfo       mClientRequestInfo;
    /**
     * Stays null unless setFallback is called, and authenticate never reads it.
     */
    private       AuthenticationMechanism mFallback;

    LocalAuthenticationMechanism(Account account, ClientRequestInfo clientRequestInfo)
    {
      mAccount = account;
      mClientRequestInfo = clientRequestInfo;
    }

    @Override
    public Context authenticate() throws InvalidAuthenticationException
    {
      // The mailbox is fetched once and serves both the device lookup and the account config.
      Mailbox mailbox = mMailboxManager.getMailboxByAccount(mAccount);
      // Runs before the password check, so a suspended device is refused even with a correct
      // password.
      checkDeviceNotSuspended(mailbox);

      String password = mClientRequestInfo.getPassword();
      AccountConfig accountConfig = mAccountConfigProvider.getAccountConfig(mailbox);
      String mobilePassword = accountConfig.getMobilePassword();
      boolean valid;
      // There are three stored forms. A value with the prefix is a salted hash. Any other
      // non-empty value is taken as an unsalted digest. An empty value means no mobile password is
      // set, so Provisioning checks the account password.
      if( mobilePassword.startsWith(AccountConfigSetter.MOBILE_PASSWORD_PREFIX) )
      {
        // Everything between the prefix and the last ':' is the salt: for the prefix followed by
        // "s1:" and a digest with no ':', the salt is "s1".
        String salt = mobilePassword.substring(AccountConfigSetter.MOBILE_PASSWORD_PREFIX.length(), mobilePassword.lastIndexOf(':'));
        // hashMobilePassword must return the whole stored form, prefix and salt included, because
        // the comparison is against the full string.
        valid = mobilePassword.equals(AccountConfigSetter.hashMobilePassword(password, salt));
      }
      else if( !mobilePassword.isEmpty() )
      {
        valid = mobilePassword.equals(sha1(password));
      }
      else
      {
        valid = mProvisioning.authenticate(mAccount, password);
      }
      if( !valid )
      {
        // A failure in any of the three branches ends here, with the account name in the
        // exception.
        throw new InvalidAuthenticationCredentialException(mAccount.getName());
      }
      return new Context(mAccount, mClientRequestInfo);
    }

    private void checkDeviceNotSuspended(Mailbox mailbox) throws DeviceSuspendedAuthenticationException
    {
      // Requests without a device id skip the device check entirely.
      if( mClientRequestInfo.getDeviceId().isEmpty() )
      {
        return;
      }
      try
      {
        // Every stored record for this mailbox and device id is checked, and one suspended record
        // is enough to refuse.
        for( DbDeviceInfo device : mDeviceDbManager.readDevicesInfo(mailbox, mClientRequestInfo.getDeviceId()) )
        {
          if( device.getStatus() == DbDeviceInfo.STATUS_DEVICE_SUSPENDED )
          {
            throw new DeviceSuspendedAuthenticationException(
              "Device " + mClientRequestInfo.getDeviceId() + " of " + mAccount.getName() + " is suspended");
          }
        }
      }
      catch( ZxError ex )
      {
        // A failure to read the devices is only logged, and authentication goes on as if the
        // device were not suspended.
        ZELog.mobile.warn("Unable to read the device status: " + Utils.exceptionToString(ex));
      }
    }

    @Override
    public void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism)
    {
      mFallback = fallbackAuthenticationMechanism;
    }

    @Override
    public AuthenticationMechanism getFallback()
    {
      return mFallback;
    }
  }

  /**
   * The stored form of a mobile password set before AccountConfigSetter.hashMobilePassword.
   */
  private static String sha1(String password)
  {
    try
    {
      // The digest goes through Utils.encodeFSSafeBase64, so an unsalted stored value matches only
      // if it was written in that same encoding.
      MessageDigest digest = MessageDigest.getInstance("SHA1");
      digest.update(password.getBytes(StandardCharsets.UTF_8));
      return Utils.encodeFSSafeBase64(digest.digest());
    }
    catch( NoSuchAlgorithmException ex )
    {
      // A missing SHA-1 provider is rethrown unchecked, so it surfaces from authenticate as a
      // RuntimeException rather than as a credential failure.
      throw new RuntimeException(ex);
    }
  }
}
