/*
 * Read-only body preference restored by Java deserialization; no method here sets its fields.
 */
package com.jalretia.mobile.types;

import java.io.Serializable;

/**
 * A BodyPreference of the old device caches: body type and truncation size.
 */
public class SyncObjectBodyPreference implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int     mType;
    /**
     * Null means no truncation size was given, so test hasTruncationSize before unboxing.
     */
    private Integer mTruncationSize;

    public int getType()
    {
        return mType;
    }

    public boolean hasTruncationSize()
    {
        return mTruncationSize != null;
    }

    public Integer getTruncationSize()
    {
        return mTruncationSize;
    }
}
