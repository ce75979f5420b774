/*
 * Immutable start index and result limit of a Search range, set once in the constructor.
 */
package com.jalretia.mobile.types;

/**
 * The Range of a Search: the first result to return and how many at most.
 */
public class SyncObjectRange
{
    private final int mStart;
    private final int mLimit;

    /**
     * Values are stored as given, with no range checks.
     */
    public SyncObjectRange(int start, int limit)
    {
        mStart = start;
        mLimit = limit;
    }

    public int getStart()
    {
        return mStart;
    }

    public int getLimit()
    {
        return mLimit;
    }
}
