/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.jalretia.newchat.exceptions;

public class ParserException extends Exception {
    public ParserException(String message) {
        super(message);
    }
}
