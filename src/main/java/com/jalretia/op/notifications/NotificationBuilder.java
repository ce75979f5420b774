/*
 * Collects subject and body parts and renders them to text for a given severity; append and
 * appendSubject return the builder so that calls can be chained.
 */
package com.jalretia.op.notifications;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.SubjectNotificationPart;

public interface NotificationBuilder {
    public String buildSubject(SeverityLevel level);
    public String buildBody(SeverityLevel level);

    public NotificationBuilder append(BodyNotificationPart bodyNotificationPart);
    public NotificationBuilder appendSubject(SubjectNotificationPart subjectNotificationPart);
}
