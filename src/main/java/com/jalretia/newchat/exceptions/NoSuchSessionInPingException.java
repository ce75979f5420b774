/*
 * Same code and details as NoSuchSessionException, but a distinct type that catch blocks can tell
 * apart.
 */
package com.jalretia.newchat.exceptions;

import com.jalretia.newchat.session.SessionUUID;

public class NoSuchSessionInPingException extends NoSuchSessionException {

    public NoSuchSessionInPingException(SessionUUID sessionId) {
        super(sessionId);
    }
}
