/*
 * An error carrying the UNABLE_TO_FIND_LOGGER code, with the missing logger's numeric id stored as
 * the "loggerId" detail.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ZxError;

public class UnableToFindLogger extends ZxError
{
    public UnableToFindLogger(int id)
    {
        super(ErrorCode.UNABLE_TO_FIND_LOGGER);
        setDetail("loggerId", id);
    }
}
