/*
 * Chat database error on ZxError: either the CHAT_DB_EXCEPTION code with a "message" detail, or
 * any code a caller passes.
 */
package com.jalretia.newchat.exceptions;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;

public class ChatDbException extends ZxError {
    public ChatDbException(String message) {
        super(ErrorCode.CHAT_DB_EXCEPTION);
        setDetail("message", message);
    }

    /**
     * Used by ChatSqlException to set its own code without adding a message detail.
     */
    public ChatDbException(ErrorCode errorCode) {
        super(errorCode);
    }
}
