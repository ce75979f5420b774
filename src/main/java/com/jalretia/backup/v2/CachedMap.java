/*
 * Caches up to 100 values by key through soft references, with every method synchronized on the
 * instance; getCachedEntry reports a miss when the key is absent or its value was reclaimed.
 */
package com.jalretia.backup.v2;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CachedMap<T, R>
{

    private Map<T, SoftReference<R>> mAccountsMetadata = new HashMap<>();
    private List<T> mCachedAccounts = new LinkedList<>();

    public synchronized void put(T id, R entry)
    {
        mAccountsMetadata.put(id, new SoftReference<>(entry));
        if (!mCachedAccounts.contains(id)) {
            mCachedAccounts.add(id);
            if (mCachedAccounts.size() > 100) {
                // Re-putting an existing key replaces its value without moving it; the 101st
                // distinct key evicts the one added earliest.
                mAccountsMetadata.remove(mCachedAccounts.remove(0));
            }
        }
    }

    public synchronized CachedEntry<R> getCachedEntry(T id)
    {
        if (mAccountsMetadata.containsKey(id))
        {
            return new CachedEntry<>(mAccountsMetadata.get(id).get());
        }
        return new CachedEntry<>(null);
    }

    public synchronized void expire(T id)
    {
        if (mAccountsMetadata.containsKey(id))
        {
            mAccountsMetadata.remove(id);
        }
    }
}
