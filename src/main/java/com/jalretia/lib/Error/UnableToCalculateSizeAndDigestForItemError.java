/*
 * Error for an item whose size and digest could not be computed, storing its four arguments in
 * order as the itemID, revision, volumeID and mboxID details.
 */
package com.jalretia.lib.Error;

public class UnableToCalculateSizeAndDigestForItemError extends ZxError {
    public UnableToCalculateSizeAndDigestForItemError(int volumeBlobID, int changeID, String blobName, int mBoxId) {
        super(ErrorCode.UNABLE_TO_CALCULATE_SIZE_AND_DIGEST_FOR_ITEM);
        setDetail("itemID", volumeBlobID);
        setDetail("revision", changeID);
        setDetail("volumeID", blobName);
        setDetail("mboxID", mBoxId);
    }

}
