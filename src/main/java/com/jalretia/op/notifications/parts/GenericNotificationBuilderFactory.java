/*
 * Builds the standard notification for each lifecycle event of one operation. Each method creates
 * a new GenericNotificationBuilder whose subject is the shared subject part plus a fixed suffix.
 * Its body starts with the header part, then an event-specific part, then operation info and debug
 * parts. Stopped and failed notifications also end with last progress info, formatted from the
 * feedback template and the operation's current feedback map. The operation and template are fixed
 * at construction and shared by every builder made.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.Operation;
import com.jalretia.op.notifications.NotificationBuilder;
import com.jalretia.op.notifications.NotificationBuilderFactory;
import com.jalretia.utils.TextUtils;

import org.jetbrains.annotations.NotNull;

public class GenericNotificationBuilderFactory implements NotificationBuilderFactory
{
    /**
     * The operation supplies the info, parameters and feedback that are read when the parts
     * render.
     */
    protected final Operation mOperation;
    protected final String mFeedbackTemplate;

    public GenericNotificationBuilderFactory(Operation operation, String feedbackTemplate)
    {
        mOperation = operation;
        mFeedbackTemplate = feedbackTemplate;
    }

    @NotNull
    @Override
    public NotificationBuilder ntOperationStarted(long queuedTime, long startTime)
    {
        // Started notifications add a monitor-command line right after the started section.
        GenericNotificationBuilder notificationBuilder = new GenericNotificationBuilder();
        notificationBuilder
            .appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
            .appendSubject(new SubjectNotificationPart() {
                @Override
                public void appendText(StringBuilder subject, SeverityLevel severity) {
                    subject.append(" started.");
                }
            });
        notificationBuilder
            .append(new GenericHeaderNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericStartedNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericMonitorNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericDebugNotificationPart(mOperation));
        return notificationBuilder;
    }

    @NotNull
    @Override
    public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
    {
        GenericNotificationBuilder notificationBuilder = new GenericNotificationBuilder();
        notificationBuilder
            .appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
            .appendSubject(new SubjectNotificationPart() {
                @Override
                public void appendText(StringBuilder subject, SeverityLevel severity) {
                    subject.append(" completed.");
                }
            });
        // Both times go to the completed part, which computes the duration against the clock when
        // the body is built.
        notificationBuilder
            .append(new GenericHeaderNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericCompletedNotificationPart(queuedTime, startTime, mOperation.getOperationInfo()))
            .append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericDebugNotificationPart(mOperation));
        return notificationBuilder;
    }

    @NotNull
    @Override
    public NotificationBuilder ntOperationStopped(long queuedTime, long startTime)
    {
        GenericNotificationBuilder notificationBuilder = new GenericNotificationBuilder();
        notificationBuilder
            .appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
            .appendSubject(new SubjectNotificationPart() {
                @Override
                public void appendText(StringBuilder subject, SeverityLevel severity) {
                    subject.append(" stopped.");
                }
            });
        notificationBuilder
            .append(new GenericHeaderNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericStoppedNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericDebugNotificationPart(mOperation))
            .append(new BodyNotificationPart() {
                @Override
                public void appendText(StringBuilder body, SeverityLevel severity) {
                    body.append("Last progress info:\n")
                        .append(
                            TextUtils.formatText(
                                mFeedbackTemplate,
                                mOperation.getFeedbackProvider().getFeedback().getPrivateMap(),
                                null));
                }
            });
        return notificationBuilder;
    }

    @NotNull
    @Override
    public NotificationBuilder ntOperationException(long queuedTime, long startTime, final Throwable ex)
    {
        GenericNotificationBuilder notificationBuilder = new GenericNotificationBuilder();
        notificationBuilder
            .appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
            .appendSubject(new SubjectNotificationPart() {
                @Override
                public void appendText(StringBuilder subject, SeverityLevel severity) {
                    subject.append(" failed.");
                }
            });
        // Order matters: failed section, operation info, exception messages, debug dump, then
        // progress. The exception part's size limit also counts everything appended before it.
        notificationBuilder
            .append(new GenericHeaderNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericFailedNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()))
            .append(new GenericExceptionNotificationPart(ex))
            .append(new GenericDebugNotificationPart(mOperation))
            .append(new BodyNotificationPart() {
                @Override
                public void appendText(StringBuilder body, SeverityLevel severity) {
                    body.append("Last progress info:\n")
                        .append(
                            TextUtils.formatText(
                                mFeedbackTemplate,
                                mOperation.getFeedbackProvider().getFeedback().getPrivateMap(),
                                null));
                }
            });
        return notificationBuilder;
    }
}
