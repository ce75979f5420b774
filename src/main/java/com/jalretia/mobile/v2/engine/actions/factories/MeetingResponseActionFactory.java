/*
 * Builds a MeetingResponseAction from a user response, a calendar id string and an optional
 * instance id. The string is parsed with ItemId.fromString, and only its item-id part goes to the
 * calendar data extractor. The unparsed string is also passed to the action, wrapped in an
 * Optional. The extractor factory and provisioning come from the injector, and the class is a
 * singleton, so one instance is shared by all callers.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.MeetingResponseAction;
import com.jalretia.mobile.v2.engine.calendar.CalendarDataExtractorFactory;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

@Singleton
public class MeetingResponseActionFactory
{
  private final CalendarDataExtractorFactory mCalendarDataExtractorFactory;
  private       Provisioning                 mProvisioning;

  @Inject
  public MeetingResponseActionFactory(CalendarDataExtractorFactory calendarDataExtractorFactory, Provisioning provisioning)
  {
    mCalendarDataExtractorFactory = calendarDataExtractorFactory;
    mProvisioning = provisioning;
  }

  public Action create(Mailbox mailbox, OperationContext operationContext, int userResponse, String calendarId, Optional<Long> instanceId)
  {
    // The extractor is created first, from the response code, the parsed item id and the instance
    // id. The action then takes it together with the mailbox, the operation context and the raw
    // calendar id.
    return new MeetingResponseAction(
      mCalendarDataExtractorFactory.create(
        userResponse,
        ItemId.fromString(calendarId).getItemId(),
        instanceId
      ),
      mProvisioning, mailbox, operationContext, new Optional<String>(calendarId)
    );
  }
}
