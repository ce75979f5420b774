/*
 * Immutable value for one body part: status, estimated size, data, preview, truncation flag, type
 * and optional nested application data. Each constructor argument, null or not, is wrapped in an
 * Optional once, and the getters return those same wrappers.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;

public class BodyPart
{

    private final  Optional<Integer> mPreview;
    private final  Optional<Integer> mStatus;
    private final  Optional<String>  mType;
    private final  Optional<Integer> mEstimateDataSize;
    private final  Optional<Boolean> mTruncated;
    private final  Optional<String>  mData;
    private final Optional<ApplicationData> mApplicationData;

    /**
     * The argument order differs from the field order. Callers must pass status, estimated size,
     * data, preview, truncated, type, then application data. Several arguments share the types
     * Integer or String, so a swap would still compile.
     */
    public BodyPart(Integer status,
                    Integer estimateDataSize,
                    String data,
                    Integer preview,
                    Boolean truncated,
                    String type,
                    ApplicationData applicationData)
    {
        mStatus = new Optional<Integer>(status);
        mEstimateDataSize = new Optional<Integer>(estimateDataSize);
        mData = new Optional<String>(data);
        mType = new Optional<String>(type);
        mTruncated = new Optional<Boolean>(truncated);
        mPreview = new Optional<Integer>(preview);
        mApplicationData = new Optional<ApplicationData>(applicationData);
    }

    /**
     * Used when the part carries no nested application data. It delegates with null, which is
     * wrapped like any other missing value.
     */
    public BodyPart(Integer status,
                    Integer estimateDataSize,
                    String data,
                    Integer preview,
                    Boolean truncated,
                    String type)
    {
        this(status,estimateDataSize,data,preview,truncated,type,null);
    }

    public Optional<Integer> getPreview()
    {
        return mPreview;
    }

    public Optional<Integer> getStatus()
    {
        return mStatus;
    }

    public Optional<String> getType()
    {
        return mType;
    }

    public Optional<Integer> getEstimateDataSize()
    {
        return mEstimateDataSize;
    }

    public Optional<Boolean> getTruncated()
    {
        return mTruncated;
    }

    public Optional<String> getData()
    {
        return mData;
    }

    public Optional<ApplicationData> getApplicationData() {
        return mApplicationData;
    }
}
