/*
 * Chat error built from a plain message through ChatException's message constructor.
 */
package com.jalretia.newchat.exceptions;

public class StatusDoesNotExistException extends ChatException {
    public StatusDoesNotExistException(String message) {
        super(message);
    }
}
