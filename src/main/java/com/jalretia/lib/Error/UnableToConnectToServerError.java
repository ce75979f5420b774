/*
 * Connection failure error that records the unreachable host name as the host detail.
 */
package com.jalretia.lib.Error;

public class UnableToConnectToServerError extends ZxError {
    public UnableToConnectToServerError(String hostName) {
        super(ErrorCode.UNABLE_TO_CONNECT_TO_SERVER);
        setDetail("host",hostName);
    }
}
