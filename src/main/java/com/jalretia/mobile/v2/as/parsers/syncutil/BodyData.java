/*
 * Immutable holder for a message body's size estimate, data, preview, truncation flag and type,
 * each kept as an Optional. The JsonCreator constructor lets Jackson rebuild it from the named
 * properties, and BodyParser also builds it directly from parsed tags.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

public class BodyData
{
    private final Optional<Integer> mEstimateDataSize;
    private final Optional<String>  mData;
    private final Optional<Integer> mPreview;
    private final Optional<Boolean> mTruncated;
    private final Optional<String>  mType;

    /**
     * The Optionals are stored as given. If a caller passes null here, the matching getter returns
     * null rather than an Optional.
     */
    @JsonCreator
    public BodyData(@JsonProperty("estimateDataSize") Optional<Integer> estimateDataSize,
                    @JsonProperty("data") Optional<String> data,
                    @JsonProperty("preview") Optional<Integer> preview,
                    @JsonProperty("truncated") Optional<Boolean> truncated,
                    @JsonProperty("type") Optional<String> type)
    {
        mEstimateDataSize = estimateDataSize;
        mData = data;
        mPreview = preview;
        mTruncated = truncated;
        mType = type;
    }

    public Optional<Integer> getEstimateDataSize()
    {
        return mEstimateDataSize;
    }

    public Optional<String> getData()
    {
        return mData;
    }

    public Optional<Integer> getPreview()
    {
        return mPreview;
    }

    public Optional<Boolean> getTruncated()
    {
        return mTruncated;
    }

    public Optional<String> getType() {
        return mType;
    }
}
