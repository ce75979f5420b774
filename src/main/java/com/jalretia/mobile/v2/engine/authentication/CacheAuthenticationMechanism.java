/*
 * Authenticates a request from an expiring cache keyed by account id and device id, and falls back
 * to another mechanism on a miss. authenticate first looks for a cached entry whose password
 * equals the request's password; on a hit it builds a Context with no further checks. On a miss it
 * delegates to the mechanism set through setFallback, then stores that result's username and
 * password so the next request from the same device can hit. The cache map is passed in by the
 * caller, so several instances can share it.
 */
package com.jalretia.mobile.v2.engine.authentication;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.authentication.AuthenticationMechanism;
import com.jalretia.mobile.v2.as.exceptions.authentication.InvalidAuthenticationException;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.utils.ExpiringCacheMap;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;

public class CacheAuthenticationMechanism implements AuthenticationMechanism {
    private final ExpiringCacheMap<CacheEntryKey, CacheAuthenticationEntry> mAuthCache;
    private final Account mAccount;
    private final ClientRequestInfo mClientRequestInfo;

    /**
     * Must be set before authenticate runs on a cache miss, because that path calls it directly.
     */
    private AuthenticationMechanism mFallback;

    public CacheAuthenticationMechanism(
            Account account,
            ClientRequestInfo clientRequestInfo,
            ExpiringCacheMap<CacheEntryKey, CacheAuthenticationEntry> authCache
    ) {
        mAccount = account;
        mClientRequestInfo = clientRequestInfo;
        mAuthCache = authCache;
    }

    @Override
    public Context authenticate() throws InvalidAuthenticationException {
        Context context = buildContext(mAccount, mClientRequestInfo);

        if (context == null) {
            // if there is no matching cached entry, authenticate with the fallback mechanism
            context = mFallback.authenticate();

            // The entry keeps the credentials reported by the fallback's Context, and buildContext
            // later compares the stored password against the request password.
            CacheAuthenticationEntry authEntry = new CacheAuthenticationEntry(
                    context.getUsername(),
                    context.getPassword()
            );

            // authentications without a device id are not cached
            if (mClientRequestInfo.getDeviceId().isEmpty()) {
                return context;
            }

            // Replaces any earlier entry for this account and device, so after a password change
            // one fallback success refreshes the cache.
            mAuthCache.put(new CacheEntryKey(mAccount.getId(), mClientRequestInfo.getDeviceId()), authEntry);
        }

        return context;
    }

    @Nullable
    private Context buildContext(Account account, ClientRequestInfo clientRequestInfo) {
        CacheEntryKey cacheKey = new CacheEntryKey(account.getId(), clientRequestInfo.getDeviceId());
        String password = clientRequestInfo.getPassword();
        CacheAuthenticationEntry authEntry = mAuthCache.get(cacheKey);

        // A hit needs an entry for the same account and device and an exact, case-sensitive
        // password match. A different password returns null and sends the caller to the fallback;
        // the stale entry stays until it expires or is overwritten.
        if (authEntry != null && authEntry.getPassword().equals(password)) {
            return new Context(account, clientRequestInfo);
        }

        return null;
    }

    @Override
    public void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism) {
        mFallback = fallbackAuthenticationMechanism;
    }

    @Override
    public AuthenticationMechanism getFallback() {
        return mFallback;
    }
}
