/*
 * Immutable holder for what EmptyFolderContentsParser reads: the nested options and the collection
 * ID, each wrapped in an Optional by the constructor.
 */
package com.jalretia.mobile.v2.as.parsers.itemoperationsutils;

import com.jalretia.mobile.v2.as.commands.Optional;

public class EmptyFolderContents {
    private final Optional<ItemOperationOptions> mOptions;
    private final Optional<String> mCollectionId;

    /**
     * Takes raw values, which the parser leaves null when the matching tag never appears, and
     * wraps each one.
     */
    public EmptyFolderContents(ItemOperationOptions options, String collectionId) {
        mOptions = new Optional<>(options);
        mCollectionId = new Optional<>(collectionId);
    }

    public Optional<ItemOperationOptions> getOptions() {
        return mOptions;
    }

    public Optional<String> getCollectionId() {
        return mCollectionId;
    }
}
