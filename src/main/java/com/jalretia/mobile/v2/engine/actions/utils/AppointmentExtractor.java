/*
 * Declares the contract for turning an appointment in a folder, read under an operation context,
 * into calendar event data; implementations may throw FrequencyTypeNotYetImplementedError, which
 * callers must handle.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.lib.Error.FrequencyTypeNotYetImplementedError;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;

import org.openzal.zal.Appointment;
import org.openzal.zal.Folder;
import org.openzal.zal.OperationContext;

public interface AppointmentExtractor
{
  CalendarEventData extractInfo(
    OperationContext operationContext,
    Folder folder,
    Appointment appointment
  ) throws FrequencyTypeNotYetImplementedError;
}
