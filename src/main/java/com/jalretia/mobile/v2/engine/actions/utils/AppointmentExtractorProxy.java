/*
 * Chooses between two appointment extractors: when the context's account owns the appointment, the
 * appointment is public, or the account can access its folder, the full extraction runs, otherwise
 * the private one.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.jalretia.lib.Error.FrequencyTypeNotYetImplementedError;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;

import org.openzal.zal.Appointment;
import org.openzal.zal.Folder;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.Invite;

public class AppointmentExtractorProxy implements AppointmentExtractor
{

  private final FullInviteExtractor mFullInviteExtractor;
  private final PrivateInviteExtractor  mPrivateInviteExtractor;


  @Inject
  public AppointmentExtractorProxy(
      final FullInviteExtractor fullInviteExtractor, final PrivateInviteExtractor privateInviteExtractor
  ) {
    mFullInviteExtractor = fullInviteExtractor;
    mPrivateInviteExtractor = privateInviteExtractor;
  }

  @Override
  public CalendarEventData extractInfo(
    final OperationContext operationContext,
    final Folder            folder,
    final Appointment       appointment
  ) throws FrequencyTypeNotYetImplementedError
  {
    Invite invite = appointment.getDefaultInviteOrNull();

    // An appointment without a default invite is rejected with an unchecked exception before any
    // extractor runs.
    if(invite == null)
    {
      throw new RuntimeException();
    }

    // The checks short-circuit in this order, so folder access is consulted only when the account
    // is not the owner and the appointment is not public.
    if(appointment.isOwner(operationContext.getAccount()) || appointment.isPublic() || folder.canAccess(operationContext.getAccount()))
    {
      return mFullInviteExtractor.extractInfo(operationContext , folder, appointment);
    }
    else
    {
      return mPrivateInviteExtractor.extractInfo(operationContext , folder, appointment);
    }
  }

}
