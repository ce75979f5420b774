/*
 * Writes the completion section of a notification body: the operation's name, id, host, start time
 * and duration, plus its log path when the operation has a dedicated log.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.op.OperationInfo;
import com.jalretia.utils.DateUtils;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class GenericCompletedNotificationPart implements BodyNotificationPart
{
    private final long mQueuedTime;
    private final long mStartTime;
    private final OperationInfo mOperationInfo;
    private final Clock mClock;

    public GenericCompletedNotificationPart(long queuedTime, long startTime, OperationInfo operationInfo)
    {
        mQueuedTime = queuedTime;
        mStartTime = startTime;
        mOperationInfo = operationInfo;
        mClock = ActualClock.sInstance;
    }

    @Override
    public void appendText(StringBuilder body, SeverityLevel severity)
    {
        // The end time is read when the body is rendered, not when the part is built, so the
        // duration covers any delay before buildBody. Example: a start of 1,000,000 and a now of
        // 1,060,000 give 60,000 ms to format.
        long completedTime = mClock.now();
        long operationTime = completedTime - mStartTime;
        body.append("Operation ")
            .append(mOperationInfo.getDescriptiveName())
            .append(" Completed.\n\n");
        body.append("Operation Id: ")
            .append(mOperationInfo.getId().toString())
            .append("\n");
        body.append("Operation Host: ")
            .append(ZEConfig.getCurrentServer())
            .append("\n");
        body.append("Operation Start Time: ")
            .append(DateUtils.createDateFormat().format(mStartTime))
            .append("\n");
        body.append("Operation Duration: ")
            .append(ZEUtils.durationToString(operationTime))
            .append("\n");
        // The log path line appears only for operations that keep their own log.
        if(mOperationInfo.hasDedicatedLog()) {
            body.append("Operation Log path: ")
                .append(ZELogWriterOperation.getLogPath(mOperationInfo))
                .append("\n");
        }
    }
}
