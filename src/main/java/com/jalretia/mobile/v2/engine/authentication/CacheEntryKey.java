/*
 * Identifies a cached authentication by the pair of account id and device id. Two keys are equal
 * only when both strings are equal, and the hash combines both to match.
 */
package com.jalretia.mobile.v2.engine.authentication;

import org.jetbrains.annotations.NotNull;

/**
 * The key for the CacheAuthenticationEntry map
 */
public class CacheEntryKey {
    private final String mAccountId;
    private final String mDeviceId;

    /**
     * Both values must be non-null, because equals and hashCode dereference them without checks.
     */
    public CacheEntryKey(@NotNull String accountId, @NotNull String deviceId) {
        mAccountId = accountId;
        mDeviceId = deviceId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheEntryKey that = (CacheEntryKey) o;

        if (!mAccountId.equals(that.mAccountId)) return false;
        if (!mDeviceId.equals(that.mDeviceId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination. For example, an account hash of 1 and a device hash
        // of 2 give 31*1+2 = 33.
        int result = mAccountId.hashCode();
        result = 31 * result + mDeviceId.hashCode();
        return result;
    }
}
