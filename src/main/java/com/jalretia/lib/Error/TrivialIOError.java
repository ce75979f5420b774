/*
 * Wraps an exception by storing its toString text as the exception detail, so e must be non-null.
 */
package com.jalretia.lib.Error;

public class TrivialIOError extends ZxError {
    public TrivialIOError(Exception e) {
        super(ErrorCode.TRIVIAL_IO_ERROR);
        setDetail("exception", e.toString());
    }
}
