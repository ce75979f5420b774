/*
 * Owns one expiring authentication cache, created once with CACHE_TTL, and hands it to every
 * CacheAuthenticationMechanism it creates, so all of them read and write the same entries. Because
 * the class is a Guice singleton, the injector keeps a single cache for all requests.
 */
package com.jalretia.mobile.v2.engine.authentication;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.mobile.v2.engine.actions.remote.ExpiringCacheMapFactory;
import com.jalretia.utils.ExpiringCacheMap;

import org.openzal.zal.Account;
import org.openzal.zal.lib.Filter;

@Singleton
public class CacheAuthenticationMechanismFactory {

    private final static long CACHE_TTL = 3_600_000L;
    private final ExpiringCacheMap<CacheEntryKey, CacheAuthenticationEntry> mAuthCache;

    @Inject
    public CacheAuthenticationMechanismFactory(ExpiringCacheMapFactory cacheMapFactory) {
        mAuthCache = cacheMapFactory.create(CACHE_TTL);
    }

    public CacheAuthenticationMechanism create(Account account, ClientRequestInfo clientRequestInfo) {
        return new CacheAuthenticationMechanism(account, clientRequestInfo, mAuthCache);
    }

    /**
     * Drops the account's cached credentials for every device, so its next request must pass
     * through the fallback mechanism again.
     */
    public void removeCachedAuthentication(final Account account) {
        final String accountId = account.getId();
        mAuthCache.purgeWithFilter(new Filter<CacheEntryKey>() {
            @Override
            public boolean filterOut(CacheEntryKey itemInfo) {
                // Selects a key by account id alone and ignores the device id.
                if (itemInfo.getAccountId().equals(accountId)) {
                    return true;
                }
                return false;
            }

            @Override
            public void setChildFilter(Filter<CacheEntryKey> filter) {
            }
        });
    }
}
