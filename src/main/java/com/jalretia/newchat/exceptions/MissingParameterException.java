/*
 * Checked exception with only a message; it adds no error code or details.
 */
package com.jalretia.newchat.exceptions;

public class MissingParameterException extends Exception
{
    public MissingParameterException(String message)
    {
        super(message);
    }
}
