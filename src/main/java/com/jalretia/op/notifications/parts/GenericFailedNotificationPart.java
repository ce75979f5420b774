/*
 * Writes the failure section of a notification body: the operation's descriptive name, its id, and
 * the current server reported by ZEConfig as host. Exception text is written by separate parts.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.OperationInfo;

public class GenericFailedNotificationPart implements BodyNotificationPart
{
    private final OperationInfo mOperationInfo;

    public GenericFailedNotificationPart(OperationInfo operationInfo)
    {
        mOperationInfo = operationInfo;
    }

    @Override
    public void appendText(StringBuilder body, SeverityLevel severity)
    {
        body.append("Operation ")
            .append(mOperationInfo.getDescriptiveName())
            .append(" Failed.\n\n");
        body.append("Operation Id: ")
            .append(mOperationInfo.getId().toString())
            .append("\n");
        body.append("Operation Host: ")
            .append(ZEConfig.getCurrentServer())
            .append("\n");
    }
}
