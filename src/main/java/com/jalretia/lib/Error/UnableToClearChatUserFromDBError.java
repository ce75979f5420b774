/*
 * Error for failing to remove a chat user from the database, recorded by the text of the user's
 * address.
 */
package com.jalretia.lib.Error;

import com.jalretia.newchat.User;

public class UnableToClearChatUserFromDBError extends ZxError {

    public UnableToClearChatUserFromDBError(User user) {
        super(ErrorCode.UNABLE_TO_CLEAR_CHAT_USER_FROM_DB);
        setDetail("user", user.getAddress().toString());
    }
}
