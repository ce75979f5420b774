/*
 * Lists the five meeting states a CalendarEventData meetingStatus value can take.
 */
package com.jalretia.mobile.v2.as.events.data;

public enum CalendarMeetingStatus {
  NOT_A_MEETING,
  IS_A_MEETING,
  MEETING_RECEIVED,
  MEETING_CANCELLED,
  MEETING_RECEIVED_AND_CANCELLED
}
