/*
 * Invalid syntax error carrying the TOO_MANY_ARGUMENTS code and no details.
 */
package com.jalretia.lib.Error;

public class TooManyArgumentsError extends InvalidSyntaxError {
    public TooManyArgumentsError() {
        super(ErrorCode.TOO_MANY_ARGUMENTS);
    }
}
