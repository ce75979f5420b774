/*
 * Error with the UNABLE_TO_DECODE_SYNCSTATE code and no further details.
 */
package com.jalretia.lib.Error;

public class UnableToDecodeSyncState extends ZxError {
    public UnableToDecodeSyncState() {
        super(ErrorCode.UNABLE_TO_DECODE_SYNCSTATE);
    }
}
