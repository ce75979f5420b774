/*
 * Account access error that records a null account as the text [null], so the account detail is
 * never null.
 */
package com.jalretia.lib.Error;

public class UnableToAccessAccountError extends ZxError {
    public UnableToAccessAccountError(String account, String details) {
        super(ErrorCode.UNABLE_TO_ACCESS_ACCOUNT);
        setDetail("account", account==null?"[null]":account);
        setDetail("details",details);
    }
}
