/*
 * Carries the option block of a sync collection, with each value wrapped in Optional and JSON
 * property names on the constructor parameters so Jackson can fill it. Only the filter type and
 * the body preference aggregator can be replaced after construction, through their setters; every
 * other field is final. equals and hashCode work over the same eight fields, and each of those
 * must be non-null because it is dereferenced directly.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.FilterType;
import com.jalretia.mobile.v2.as.parsers.MimeSupport;

/**
 * Contains available informations for the sync collection options
 */
public class SyncOptions {

    /**
     * Not final: setFilterType may replace it, which changes equals and hashCode for this
     * instance, as replacing mBodyPreferenceAggregator does.
     */
    private       Optional<FilterType>                   mFilterType;
    private final Optional<Boolean>                      mServerPriority;
    private final Optional<Integer>                      mMimeTruncation;
    private final Optional<MimeSupport>                  mMimeSupport;
    private final Optional<String>                       mClassType;
    private final Optional<Integer>                      mMaxItems;
    private final Optional<Integer>                      mTruncation;
    private       Optional<BodyPreferenceAggregator>     mBodyPreferenceAggregator;
    /**
     * The range, user name, password, deep traversal and rebuild request fields are read only
     * through getters and take no part in equals or hashCode, so two options that differ only in
     * these compare equal.
     */
    private final Optional<Integer>                      mRangeFrom;
    private final Optional<Integer>                      mRangeTo;
    private final Optional<String>                       mUserName;
    private final Optional<String>                       mPassword;
    private final Optional<Boolean>                      mDeepTraversal;
    private final Optional<Boolean>                      mRebuildRequest;

    public Optional<BodyPreferenceAggregator> getBodyPreferenceAggregator() {
        return mBodyPreferenceAggregator;
    }

    /**
     * Pass a non-null Optional: equals and hashCode call methods on this field without a null
     * check.
     */
    public void setBodyPreferenceAggregator(Optional<BodyPreferenceAggregator> bodyPreferenceAggregator) {
        this.mBodyPreferenceAggregator = bodyPreferenceAggregator;
    }

    /**
     * Pass a non-null Optional here too, for the same reason as the body preference setter.
     */
    public void setFilterType(Optional<FilterType> filterType){
        mFilterType = filterType;
    }

    public Optional<FilterType> getFilterType() {
        return mFilterType;
    }

    public Optional<Boolean> getServerPriority() {
        return mServerPriority;
    }

    public Optional<Integer> getMimeTruncation() {
        return mMimeTruncation;
    }

    public Optional<MimeSupport> getMimeSupport() {
        return mMimeSupport;
    }

    public Optional<String> getClassType() {
        return mClassType;
    }

    public Optional<Integer> getMaxItems() {
        return mMaxItems;
    }

    public Optional<Integer> getTruncation() {
        return mTruncation;
    }

    /**
     * Stores each argument as given, with no null defaults unlike SyncCollection. If the instance
     * will be compared or hashed, the first eight parameters, exactly the compared fields, must be
     * non-null.
     */
    public SyncOptions(
            @JsonProperty("filterType") Optional<FilterType> filterType,
            @JsonProperty("serverPriority") Optional<Boolean> serverPriority,
            @JsonProperty("mimeTruncation") Optional<Integer> mimeTruncation,
            @JsonProperty("mimeSupport") Optional<MimeSupport> mimeSupport,
            @JsonProperty("classType") Optional<String> classType,
            @JsonProperty("maxItems") Optional<Integer> maxItems,
            @JsonProperty("truncation") Optional<Integer> truncation,
            @JsonProperty("bodyPreferenceAggregator") Optional<BodyPreferenceAggregator> bodyPreferenceAggregator,
            @JsonProperty("rangeFrom") Optional<Integer> rangeFrom,
            @JsonProperty("rangeTo") Optional<Integer> rangeTo,
            @JsonProperty("userName") Optional<String> userName,
            @JsonProperty("password") Optional<String> password,
            @JsonProperty("deepTraversal") Optional<Boolean> deepTraversal,
            @JsonProperty("rebuildRequest") Optional<Boolean> rebuildRequest
    ) {
        mFilterType = filterType;
        mServerPriority = serverPriority;
        mMimeTruncation = mimeTruncation;
        mMimeSupport = mimeSupport;
        mClassType = classType;
        mMaxItems = maxItems;
        mTruncation = truncation;
        mBodyPreferenceAggregator = bodyPreferenceAggregator;
        mRangeFrom = rangeFrom;
        mRangeTo = rangeTo;
        mUserName = userName;
        mPassword = password;
        mDeepTraversal = deepTraversal;
        mRebuildRequest = rebuildRequest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check keeps a subclass instance from ever equalling a SyncOptions.
        if (o == null || getClass() != o.getClass()) return false;

        SyncOptions that = (SyncOptions) o;

        // Each check delegates to the Optional's own equals on the wrapped field, and the first
        // mismatch returns false.
        if (!mBodyPreferenceAggregator.equals(that.mBodyPreferenceAggregator)) return false;
        if (!mClassType.equals(that.mClassType)) return false;
        if (!mFilterType.equals(that.mFilterType)) return false;
        if (!mMaxItems.equals(that.mMaxItems)) return false;
        if (!mMimeSupport.equals(that.mMimeSupport)) return false;
        if (!mMimeTruncation.equals(that.mMimeTruncation)) return false;
        if (!mServerPriority.equals(that.mServerPriority)) return false;
        if (!mTruncation.equals(that.mTruncation)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the eight compared fields in constructor order with the multiply-by-31 scheme, so
        // equal options hash alike. For example, if the filter type hashes to a and the server
        // priority to b, the first two steps give 31*a + b.
        int result = mFilterType.hashCode();
        result = 31 * result + mServerPriority.hashCode();
        result = 31 * result + mMimeTruncation.hashCode();
        result = 31 * result + mMimeSupport.hashCode();
        result = 31 * result + mClassType.hashCode();
        result = 31 * result + mMaxItems.hashCode();
        result = 31 * result + mTruncation.hashCode();
        result = 31 * result + mBodyPreferenceAggregator.hashCode();
        return result;
    }

    public Optional<Integer> getRangeFrom() {
        return mRangeFrom;
    }

    public Optional<Integer> getRangeTo() {
        return mRangeTo;
    }

    public Optional<String> getUserName() {
        return mUserName;
    }

    public Optional<String> getPassword() {
        return mPassword;
    }

    public Optional<Boolean> getDeepTraversal() {
        return mDeepTraversal;
    }

    public Optional<Boolean> getRebuildRequest() {
        return mRebuildRequest;
    }
}
