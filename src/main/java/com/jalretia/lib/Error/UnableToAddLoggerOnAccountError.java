/*
 * Error for failing to attach a logger to an account, recording the account name.
 */
package com.jalretia.lib.Error;

public class UnableToAddLoggerOnAccountError extends ZxError {
    public UnableToAddLoggerOnAccountError(String account) {
        super(ErrorCode.UNABLE_TO_ADD_LOGGER_TO_ACCOUNT);
        setDetail("account",account);
    }
}
