/*
 * Immutable value object produced by ItemOperationOptionsParser, holding each setting found inside
 * an options element as an Optional.
 */
package com.jalretia.mobile.v2.as.parsers.itemoperationsutils;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.MimeSupport;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;

public class ItemOperationOptions {
    private final Optional<BodyPreferenceAggregator> mBodyPreferenceAggregator;
    private final Optional<String> mUserName;
    private final Optional<String> mPassword;
    private final Optional<Boolean> mMoveAlways;
    private final Optional<Boolean> mDeleteSubFolder;
    private final Optional<Boolean> mRightManagementSupportData;
    private final Optional<MimeSupport> mMimeSupport;

    /**
     * Keeps the Optionals as given. When ItemOperationOptionsParser builds this, the body
     * preference aggregator is always present, possibly over an empty list, while the other fields
     * are empty unless their tag appeared.
     */
    public ItemOperationOptions(Optional<BodyPreferenceAggregator> bodyPreferenceAggregator, Optional<String> userName, Optional<String> password, Optional<Boolean> moveAlways, Optional<Boolean> deleteSubFolder, Optional<Boolean> rightManagementSupportData, Optional<MimeSupport> mimeSupport) {
        mBodyPreferenceAggregator = bodyPreferenceAggregator;
        mUserName = userName;
        mPassword = password;
        mMoveAlways = moveAlways;
        mDeleteSubFolder = deleteSubFolder;
        mRightManagementSupportData = rightManagementSupportData;
        mMimeSupport = mimeSupport;
    }

    public Optional<BodyPreferenceAggregator> getBodyPreferenceAggregator() {
        return mBodyPreferenceAggregator;
    }

    public Optional<String> getUserName() {
        return mUserName;
    }

    public Optional<String> getPassword() {
        return mPassword;
    }

    /**
     * When the parser sets this it is always true, since the tag's content is not examined.
     */
    public Optional<Boolean> getMoveAlways() {
        return mMoveAlways;
    }

    /**
     * True for an empty tag or content 1, false for any other integer content.
     */
    public Optional<Boolean> getDeleteSubFolder() {
        return mDeleteSubFolder;
    }

    public Optional<Boolean> getRightManagementSupportData() {
        return mRightManagementSupportData;
    }

    public Optional<MimeSupport> getMimeSupport() {
        return mMimeSupport;
    }
}
