/*
 * Immutable holder for the criteria of one search And group: free text, class, collection id,
 * conversation id, and the greater-than and less-than date bounds. Each field is an Optional, set
 * once in the constructor and returned as-is by its getter.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.commands.Optional;

public class SearchAndQuery {
    /**
     * Arguments are stored in this order, which is how SearchAndParser and Query's free-text
     * constructor build it.
     */
    public SearchAndQuery (Optional<String> freeText,
                           Optional<String> lclass,
                           Optional<String> collectionId,
                           Optional<String> conversationId,
                           Optional<GreaterQuery> greaterThan,
                           Optional<LessQuery> lessThan) {
        mFreeText = freeText;
        mLclass = lclass;
        mCollectionId = collectionId;
        mConversationId = conversationId;
        mGreaterThan = greaterThan;
        mLessThan = lessThan;
    }

    public Optional<String> getFreeText() {
        return mFreeText;
    }

    public Optional<String> getLclass() {
        return mLclass;
    }

    public Optional<String> getCollectionId() {
        return mCollectionId;
    }

    public Optional<String> getConversationId() {
        return mConversationId;
    }

    public Optional<GreaterQuery> getGreaterThan() {
        return mGreaterThan;
    }

    public Optional<LessQuery> getLessThan() {
        return mLessThan;
    }

    /**
     * The fields are final and have no setters, so an instance never changes after construction.
     * The Optionals themselves are the caller's own objects, stored without copying.
     */
    private final Optional<String> mFreeText;
    private final Optional<String> mLclass;
    private final Optional<String> mCollectionId;
    private final Optional<String> mConversationId;
    private final Optional<GreaterQuery> mGreaterThan;
    private final Optional<LessQuery> mLessThan;
}
