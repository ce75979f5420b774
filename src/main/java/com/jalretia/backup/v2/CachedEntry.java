/*
 * Wraps a lookup result; cached() is true exactly when the value is non-null, so null reads as a
 * miss.
 */
package com.jalretia.backup.v2;

public class CachedEntry<T>
{
    private final T mValue;
    private final boolean mCached;

    public CachedEntry(T value)
    {
        mValue = value;
        mCached = (value != null);
    }

    public T getValue()
    {
        return mValue;
    }

    public boolean cached()
    {
        return mCached;
    }
}
