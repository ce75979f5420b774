/*
 * Value object for the Ping command's status result, pairing a StatusType with a list of folder
 * ids. encode passes this object back to the Encoder, so the Encoder overload for PingStatusEvent
 * is chosen at compile time. The single-argument constructor stores an empty list, so
 * getFolderInfo returns a list rather than null on that path.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Ping command status event.
 */
public class PingStatusEvent implements Event {

    /**
     * Each constant carries the numeric code returned by getErrorCode, for example Changes gives
     * 2; the codes run 1 to 8 in declaration order.
     */
    public enum StatusType {
        Expired(1),
        Changes(2),
        MissingParameters(3),
        SyntaxError(4),
        OutOfRangeHeartbeat(5),
        OutOfRangeMaxFolders(6),
        FolderHierarchySync(7),
        ServerError(8);

        private int mErrorCode;

        StatusType(int errorCode) {
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }

    private final List<String> mFolderIdList;
    private final StatusType mStatus;

    public PingStatusEvent(final List<String> folderIdList, final StatusType status) {
        mFolderIdList = folderIdList;
        mStatus = status;
    }

    public PingStatusEvent(final StatusType status) {
        mFolderIdList = Collections.emptyList();
        mStatus = status;
    }


    public List<String> getFolderInfo() {
        return mFolderIdList;
    }

    public StatusType getStatus() {
        return mStatus;
    }

    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
