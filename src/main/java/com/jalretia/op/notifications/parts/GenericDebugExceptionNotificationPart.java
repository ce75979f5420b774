/*
 * Appends each exception as rendered by Utils.exceptionToString under an exceptions heading, and
 * stops once the body grows past a size limit.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.log.SeverityLevel;

import java.util.Collections;
import java.util.List;

import org.openzal.zal.Utils;

public class GenericDebugExceptionNotificationPart implements BodyNotificationPart
{
    protected final List<Throwable> mExceptions;
    /**
     * 131,072 characters, compared against the whole body length, including text from earlier
     * parts.
     */
    private final int TEXT_LIMIT = 128 * 1024;

    public GenericDebugExceptionNotificationPart(Throwable ex)
    {
        this(Collections.singletonList(ex));
    }

    public GenericDebugExceptionNotificationPart(List<Throwable> exceptions)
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
                body.append(Utils.exceptionToString(t));
                // The check runs after an exception is appended, so the body can exceed the limit
                // by one exception's text; the break also skips that entry's trailing newline.
                if (body.length() > TEXT_LIMIT) {
                    break;
                }
                body.append("\n");
            }
        }
    }
}
