/*
 * Marker type for parts that write into a notification body rather than its subject.
 */
package com.jalretia.op.notifications.parts;

public interface BodyNotificationPart extends NotificationPart {
}
