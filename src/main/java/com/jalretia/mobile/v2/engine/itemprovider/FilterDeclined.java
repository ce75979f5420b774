/*
 * Filters out appointments whose default invite has meeting status MEETING_RECEIVED_AND_CANCELLED,
 * loading each item from the mailbox. Every other item goes to the child filter, which passes
 * everything by default. Unlike FilterAcceptedOrTentative, no type check is made: each item is
 * converted with toAppointment. Guice builds it by assisted injection, with the extractor injected
 * and the mailbox and context supplied through FilterFactory.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.FrequencyTypeNotYetImplementedError;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.mobile.v2.as.events.data.CalendarMeetingStatus;
import com.jalretia.mobile.v2.engine.actions.utils.FullInviteExtractor;

import org.openzal.zal.Appointment;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.lib.Filter;

public class FilterDeclined implements Filter<ItemInfo> {
    private FullInviteExtractor mFullInviteExtractor;
    private Mailbox mMailbox;
    private org.openzal.zal.OperationContext mZOperationContext;
    private Filter<ItemInfo> mChildFilter;

    @Inject
    public FilterDeclined(
        FullInviteExtractor fullInviteExtractor,

        @Assisted Mailbox mailbox,
        @Assisted OperationContext zOperationContext
    ) {
        mFullInviteExtractor = fullInviteExtractor;
        mMailbox = mailbox;
        mZOperationContext = zOperationContext;
        mChildFilter = new FilterPassAll<>();
    }

    @Override
    public boolean filterOut(ItemInfo itemInfo) {
        Item mailItem = mMailbox.getItemById(
            mZOperationContext,
            itemInfo.itemId,
            (byte) -1
        );
        Appointment calendarEvent = mailItem.toAppointment();
        try {
            CalendarEventData info = mFullInviteExtractor
                .extractInfoForSingleInvite(calendarEvent,
                    calendarEvent.getDefaultInviteOrNull());
            Optional<CalendarMeetingStatus> meetingStatus = info.getMeetingStatus();
            // An absent meeting status, or any status other than the cancelled one, leaves the
            // decision to the child.
            if (meetingStatus.hasValue()) {
                if (meetingStatus.getValue().equals(CalendarMeetingStatus.MEETING_RECEIVED_AND_CANCELLED)) {
                    return true;
                }
            }
        } catch (FrequencyTypeNotYetImplementedError ex) {
        }
        // Also reached when extraction throws FrequencyTypeNotYetImplementedError, so an
        // appointment whose recurrence the extractor cannot handle is never rejected here.
        return mChildFilter.filterOut(itemInfo);
    }

    @Override
    public void setChildFilter(Filter<ItemInfo> filter) {
        mChildFilter = filter;
    }
}
