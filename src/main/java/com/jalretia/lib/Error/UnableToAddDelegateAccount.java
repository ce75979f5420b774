/*
 * Error with the UNABLE_TO_ADD_DELEGATE code and no further details.
 */
package com.jalretia.lib.Error;

public class UnableToAddDelegateAccount extends ZxError {
    public UnableToAddDelegateAccount() {
        super(ErrorCode.UNABLE_TO_ADD_DELEGATE);
    }
}
