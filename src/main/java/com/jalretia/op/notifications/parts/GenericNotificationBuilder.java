/*
 * Holds ordered lists of subject and body parts and renders each list by letting every part append
 * to one shared StringBuilder in insertion order. Parts produce their text at build time with the
 * caller's severity, so the same builder can render different text at different severities or
 * times.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.NotificationBuilder;

import java.util.LinkedList;

public class GenericNotificationBuilder implements NotificationBuilder
{
    private final LinkedList<SubjectNotificationPart> mSubjectPartList;
    private final LinkedList<BodyNotificationPart> mBodyPartList;

    public GenericNotificationBuilder()
    {
        mSubjectPartList = new LinkedList<SubjectNotificationPart>();
        mBodyPartList = new LinkedList<BodyNotificationPart>();
    }

    @Override
    public String buildSubject(SeverityLevel severity)
    {
        StringBuilder subjectText = new StringBuilder();
        // An empty subject list yields an empty string.
        for (SubjectNotificationPart part : mSubjectPartList) {
            part.appendText(subjectText, severity);
        }
        return subjectText.toString();
    }

    @Override
    public String buildBody(SeverityLevel severity)
    {
        StringBuilder bodyText  = new StringBuilder();
        for (BodyNotificationPart part : mBodyPartList) {
            part.appendText(bodyText, severity);
        }
        return bodyText.toString();
    }

    @Override
    public NotificationBuilder append(BodyNotificationPart bodyNotificationPart)
    {
        // Parts are kept in the order they are appended; the same part appended twice renders
        // twice.
        mBodyPartList.add(bodyNotificationPart);
        return this;
    }

    @Override
    public NotificationBuilder appendSubject(SubjectNotificationPart subjectNotificationPart)
    {
        mSubjectPartList.add(subjectNotificationPart);
        return this;
    }
}
