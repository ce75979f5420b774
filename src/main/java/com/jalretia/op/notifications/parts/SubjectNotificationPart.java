/*
 * Marks parts that write the subject rather than the body.
 */
package com.jalretia.op.notifications.parts;

public interface SubjectNotificationPart extends NotificationPart
{

}
