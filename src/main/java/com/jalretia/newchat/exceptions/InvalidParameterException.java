/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package com.jalretia.newchat.exceptions;

public class InvalidParameterException extends Exception {
    public InvalidParameterException(String message) {
        super(message);
    }
}
