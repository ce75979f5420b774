/*
 * Invalid-packet error carrying the UNABLE_TO_COMMUNICATE_WITH_SERVER code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToCommunicateWithServerError extends InvalidPacketError {
    public UnableToCommunicateWithServerError() {
        super(ErrorCode.UNABLE_TO_COMMUNICATE_WITH_SERVER);
    }
}
