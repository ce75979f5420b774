/*
 * SQL script error where callers may pass a more specific code; otherwise SQL_SCRIPT_ERROR is
 * used.
 */
package com.jalretia.lib.Error;

public class SQLScriptError extends ZxError {
    public SQLScriptError(ErrorCode code) {
        super(code);
    }

    public SQLScriptError() {
        super(ErrorCode.SQL_SCRIPT_ERROR);
    }
}
