/*
 * Read-only Options of a cached collection, restored by Java deserialization; boxed fields can be
 * null to mark a missing value.
 */
package com.jalretia.mobile.types;

import java.io.Serializable;

/**
 * The Options of a collection in the old device caches.
 */
public class SyncObjectOptions implements Serializable
{
    private static final long serialVersionUID = 1L;

    private SyncObjectBodyPreference mBodyPreference;
    /**
     * Null when absent, so test hasFilterMilliseconds before unboxing getRawFilterMilliseconds.
     */
    private Long                     mFilterMilliseconds;
    /**
     * These two are primitive ints and can never be null, unlike mTruncation.
     */
    private int                      mMIMETruncation;
    private int                      mMIMESupport;
    private String                   mClassName;
    private Integer                  mTruncation;

    public SyncObjectBodyPreference getBodyPreference()
    {
        return mBodyPreference;
    }

    public boolean hasFilterMilliseconds()
    {
        return mFilterMilliseconds != null;
    }

    public Long getRawFilterMilliseconds()
    {
        return mFilterMilliseconds;
    }

    public int getMIMETruncation()
    {
        return mMIMETruncation;
    }

    public int getMIMESupport()
    {
        return mMIMESupport;
    }

    public String getClassName()
    {
        return mClassName;
    }

    public Integer getTruncation()
    {
        return mTruncation;
    }
}
