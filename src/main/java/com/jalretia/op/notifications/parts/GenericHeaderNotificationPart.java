/*
 * Writes the opening sentence of a notification body, with the module's commercial name and the
 * operation's descriptive name, followed by a blank line.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.OperationInfo;

public class GenericHeaderNotificationPart implements BodyNotificationPart
{
    private final OperationInfo mOperationInfo;

    public GenericHeaderNotificationPart(OperationInfo operationInfo)
    {
        mOperationInfo = operationInfo;
    }

    @Override
    public void appendText(StringBuilder body, SeverityLevel severity)
    {
        body.append("This is an automated notification from ")
            .append(mOperationInfo.getModuleName().getCommercialName())
            .append(" about ")
            .append(mOperationInfo.getDescriptiveName())
            .append(".\n\n");
    }
}
