/*
 * Gives callers one injected entry point for turning mailbox items into device event data,
 * choosing the helper by overload on the item type. Messages, contacts, appointments and tasks
 * each go straight to their own extractor with the arguments unchanged, and any exception from the
 * helper passes through untouched. The class keeps no state besides the four helper references, so
 * the single shared instance only depends on the helpers it wraps. Notes have an overload but no
 * conversion.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.FrequencyTypeNotYetImplementedError;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.mobile.v2.as.events.data.ContactEventData;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.mobile.v2.as.events.data.NoteEventData;
import com.jalretia.mobile.v2.as.events.data.TaskEventData;
import com.jalretia.mobile.v2.engine.ItemId;

import java.io.IOException;

import javax.mail.MessagingException;

import org.openzal.zal.Appointment;
import org.openzal.zal.Contact;
import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.Note;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Task;

@Singleton
public class ItemInformationExtractor
{
  private final   MessageExtractor            mMessageExtractor;
  /**
   * A proxy rather than FullInviteExtractor directly, so which appointment extractor runs is
   * decided behind it.
   */
  private final AppointmentExtractorProxy mAppointmentExtractor;
  private final   TaskExtractor               mTaskExtractor;
  private final ContactExtractor            mContactExtractor;

  @Inject
  public ItemInformationExtractor( MessageExtractor messageExtractor,
                                   ContactExtractor contactExtractor, AppointmentExtractorProxy appointmentExtractor,
                                   TaskExtractor taskExtractor )
  {
    mMessageExtractor = messageExtractor;
    mAppointmentExtractor = appointmentExtractor;
    mTaskExtractor = taskExtractor;
    mContactExtractor = contactExtractor;
  }

  public EmailEventData extractInfo( Mailbox userMailbox, OperationContext operationContext, Message message,
                                     ItemId itemId )
    throws IOException, MessagingException
  {
    return mMessageExtractor.extractInfo( userMailbox, operationContext, message, itemId );
  }

  public ContactEventData extractInfo( Contact contact )
    throws IOException
  {
    return mContactExtractor.extractInfo( contact );
  }

  /**
   * Operation context and folder are forwarded unchanged; FullInviteExtractor ignores both and
   * uses only the appointment's default invite.
   */
  public CalendarEventData extractInfo( OperationContext operationContext, Folder folder, Appointment appointment ) 
    throws IOException, FrequencyTypeNotYetImplementedError
  {
    return mAppointmentExtractor.extractInfo( operationContext, folder, appointment );
  }

  public TaskEventData extractInfo( Task task )
    throws IOException, FrequencyTypeNotYetImplementedError
  {
    return mTaskExtractor.extractInfo( task );
  }

  public NoteEventData extractInfo( Note note )
  {
    // Any note passed here fails with an unchecked exception.
    throw new UnsupportedOperationException();
  }
}
