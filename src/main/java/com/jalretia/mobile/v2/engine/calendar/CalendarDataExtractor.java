/*
 * Contract for building a CalendarData from a mailbox within an operation context.
 */
package com.jalretia.mobile.v2.engine.calendar;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface CalendarDataExtractor {

  public CalendarData getCalendar(Mailbox mailbox, OperationContext operationContext);
}
