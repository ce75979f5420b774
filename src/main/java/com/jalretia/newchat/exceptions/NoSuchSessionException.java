/*
 * Chat error with the NO_SUCH_CHAT_SESSION code that keeps the session id for callers and records
 * its text form as "session_id".
 */
package com.jalretia.newchat.exceptions;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.newchat.session.SessionUUID;

public class NoSuchSessionException extends ChatException {

    private final SessionUUID mSessionId;

    public NoSuchSessionException(SessionUUID sessionId) {
        super(ErrorCode.NO_SUCH_CHAT_SESSION);
        // toString runs before the field is set, so a null id throws here.
        setDetail("session_id", sessionId.toString());
        mSessionId = sessionId;
    }

    public SessionUUID getSessionId() {
      return mSessionId;
    }
}
