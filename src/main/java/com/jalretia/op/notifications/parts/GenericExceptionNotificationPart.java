/*
 * Appends only the message of each exception under an exceptions heading, and stops once the body
 * passes a size limit; a null message is appended as the text null.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.log.SeverityLevel;

import java.util.Collections;
import java.util.List;

public class GenericExceptionNotificationPart implements BodyNotificationPart
{
    protected final List<Throwable> mExceptions;
    private final int TEXT_LIMIT = 128 * 1024;

    public GenericExceptionNotificationPart(Throwable ex)
    {
        this(Collections.singletonList(ex));
    }

    public GenericExceptionNotificationPart(List<Throwable> exceptions)
    {
        mExceptions = exceptions;
    }

    @Override
    public void appendText(StringBuilder body, SeverityLevel severity)
    {
        if(!mExceptions.isEmpty()) {
            body.append("\n-- exceptions --\n");
            for (Throwable t : mExceptions) {
                body.append("- ");
                body.append(t.getMessage());
                // The limit is checked after each message, so the last message is kept whole even
                // when it crosses 131,072 characters, and no further messages follow.
                if (body.length() > TEXT_LIMIT) {
                    break;
                }
                body.append("\n");
            }
        }
    }
}
