package com.jalretia.mobile.v2.engine.authentication;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationCredentialException;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;
import com.jalretia.mobile.v2.engine.exceptions.authentication.AccountNotEnabledForMobileException;
import com.jalretia.mobile.v2.engine.exceptions.authentication.InvalidStatusAuthenticationException;
import com.jalretia.mobile.v2.engine.exceptions.authentication.NoDomainAuthenticationException;
import com.jalretia.mobile.v2.engine.exceptions.authentication.NotAllowedAuthenticationException;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * This class has the responsibility to check that an account exists, is of an allowed type,
 * is enabled for mobile and is in a valid status.
 */
@Singleton
public class AccountValidator {
    private final Provisioning mProvisioning;

    @Inject
    public AccountValidator(Provisioning provisioning) {
        mProvisioning = provisioning;
    }

    /**
     *
     * Validates the account check if the account is not mobile enabled or in a invalid state.
     *
     * @param accountName an email address or a username
     *
     * @throws NoDomainAuthenticationException exception generated the given username has no domain
     *                                       and there is no default domain configured
     * @throws AccountNotEnabledForMobileException the account doesn't have mobile capability
     * @throws InvalidAuthenticationCredentialException the account doesn't exist or can't be looked up
     * @throws InvalidStatusAuthenticationException the account is in an invalid status
     * @throws NotAllowedAuthenticationException the account is of an account of type different from User
     *                                           (System Account, External Account, System
     *                                           resources are not allowed to
     *                                           authenticate)
     */
    public Account validate(String accountName) throws InvalidAuthenticationException {
        // A name without "@" is treated as a bare username and qualified with the configured
        // default domain. A name that already has an "@" is looked up as given.
        if (!accountName.contains("@")) {
            accountName = getDefaultDomain(accountName);
        }

        Account account;
        // A missing account and a failed lookup both raise the same credential exception, so
        // callers cannot tell the two apart.
        try {
            account = mProvisioning.getAccountByName(accountName);
            if (account == null) {
                throw new InvalidAuthenticationCredentialException(accountName);
            }
        } catch (ZimbraException ex) {
            throw new InvalidAuthenticationCredentialException(accountName);
        }

        // Type and mobile checks run before the status check, so an account failing both reports
        // the type or mobile error.
        isAccountTypeEnabledForMobile(account);
        checkAccountStatus(account);

        return account;
    }

    /**
     * Appends "@" and the default domain to the username, so "user" becomes "user@" followed by
     * the domain. Without a configured default domain the login is rejected.
     */
    private String getDefaultDomain(String username) throws NoDomainAuthenticationException {
        String defaultDomain = mProvisioning.getConfig().getAttr(ProvisioningImp.A_zimbraDefaultDomainName);

        if (defaultDomain == null) {
            throw new NoDomainAuthenticationException(username);
        }

        return new StringBuilder(username).append("@").append(defaultDomain).toString();
    }

    private void isAccountTypeEnabledForMobile(Account account) throws InvalidAuthenticationException {

        // System accounts, system resources and external accounts are refused before mobile sync
        // is checked, so they get the more specific rejection.
        if (account.isIsSystemAccount()) {
            throw new NotAllowedAuthenticationException(account.getName(), NotAllowedAuthenticationException.AccountType.SYSTEM_ACCOUNT);
        }

        if (account.isIsSystemResource()) {
            throw new NotAllowedAuthenticationException(account.getName(), NotAllowedAuthenticationException.AccountType.SYSTEM_RESOURCE);
        }


        if (account.isAccountExternal()) {
            throw new NotAllowedAuthenticationException(account.getName(), NotAllowedAuthenticationException.AccountType.EXTERNAL_ACCOUNT);
        }

        if (!account.isFeatureMobileSyncEnabled()) {
            throw new AccountNotEnabledForMobileException(account.getName());
        }
    }

    /**
     * Only active and lockout statuses pass. Maintenance, locked and any other status throw with
     * the status attached.
     */
    private void checkAccountStatus(Account account) throws InvalidStatusAuthenticationException {
        String accountStatus = account.getAccountStatus(mProvisioning);

        if (accountStatus.equals(AccountStatus.ACCOUNT_STATUS_MAINTENANCE)) {
            throw new InvalidStatusAuthenticationException(account.getName(), accountStatus);
        }

        if (accountStatus.equals(AccountStatus.ACCOUNT_STATUS_LOCKED)) {
            throw new InvalidStatusAuthenticationException(account.getName(), accountStatus);
        }

        // These two compare ignoring case, while maintenance and locked above compare exactly. Any
        // casing of another status still reaches the final throw.
        if (accountStatus.equalsIgnoreCase(AccountStatus.ACCOUNT_STATUS_LOCKOUT) ||
                accountStatus.equalsIgnoreCase(AccountStatus.ACCOUNT_STATUS_ACTIVE)){
            return;
        }

        throw new InvalidStatusAuthenticationException(account.getName(), accountStatus);
    }
}
