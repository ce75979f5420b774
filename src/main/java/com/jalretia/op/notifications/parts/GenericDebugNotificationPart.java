/*
 * Adds a debug section that dumps the operation's exported parameters, only when the notification
 * is rendered at DEBUG severity.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.Operation;
import com.jalretia.utils.TextUtils;

public class GenericDebugNotificationPart implements BodyNotificationPart
{
    private final Operation mOperation;

    public GenericDebugNotificationPart(Operation operation)
    {
        mOperation = operation;
    }

    @Override
    public void appendText(StringBuilder body, SeverityLevel severity)
    {
        // Any other severity leaves the body unchanged.
        if (severity != SeverityLevel.DEBUG) {
            return;
        }

        body.append("- debug info -\n");

        body.append(" -- parameters --\n");
        body.append(TextUtils.dumpMap(mOperation.exportParameters().getPrivateMap()));

        body.append(" -- context --\n");
    }
}
