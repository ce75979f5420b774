/*
 * Describes one preferred body format: a required type plus optional truncation size, preview
 * value and all-or-none flag. Instances compare by value, which BodyPreferenceAggregator's equals
 * relies on when comparing lists.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

public class BodyPreference
{
    private final BodyPreferenceType mType;
    private final Optional<Integer>      mTruncationSize;
    private final Optional<Integer>      mPreview;
    private final Optional<Boolean>      mAllOrNone;

    @JsonCreator
    public BodyPreference(@JsonProperty("type") BodyPreferenceType type,
                          @JsonProperty("truncationSize") Optional<Integer> truncationSize,
                          @JsonProperty("preview") Optional<Integer> preview,
                          @JsonProperty("allOrNone") Optional<Boolean> allOrNone)
    {
        mType = type;
        mTruncationSize = truncationSize;
        mPreview = preview;
        mAllOrNone = allOrNone;
    }

    public BodyPreferenceType getType()
    {
        return mType;
    }

    public Optional<Integer> getTruncationSize()
    {
        return mTruncationSize;
    }

    public Optional<Integer> getPreview()
    {
        return mPreview;
    }

    public Optional<Boolean> getAllOrNone()
    {
        return mAllOrNone;
    }

    /**
     * Equality needs all four fields to match. The Optional fields are compared with their own
     * equals, so this object's Optional fields must not be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BodyPreference that = (BodyPreference) o;

        if (!mAllOrNone.equals(that.mAllOrNone)) return false;
        if (!mPreview.equals(that.mPreview)) return false;
        if (!mTruncationSize.equals(that.mTruncationSize)) return false;
        if (mType != that.mType) return false;

        return true;
    }

    /**
     * Combines the same fields that equals checks using the multiply-by-31 pattern, so equal
     * objects get equal hashes. mType and the three Optionals must be non-null.
     */
    @Override
    public int hashCode() {
        int result = mType.hashCode();
        result = 31 * result + mTruncationSize.hashCode();
        result = 31 * result + mPreview.hashCode();
        result = 31 * result + mAllOrNone.hashCode();
        return result;
    }
}
