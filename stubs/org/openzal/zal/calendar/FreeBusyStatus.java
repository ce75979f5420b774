// Stand-in for the host mail server's API (org.openzal.zal): free/busy status of an appointment.
package org.openzal.zal.calendar;

public enum FreeBusyStatus
{
  Free,
  Tentative,
  Busy,
  BusyTentative,
  BusyUnavailable,
  NoData
}
