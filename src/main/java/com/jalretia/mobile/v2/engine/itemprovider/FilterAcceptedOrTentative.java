/*
 * Filters out appointments whose default invite reports a response other than accepted or
 * tentative. Accepted, tentative and unanswered appointments move on to the child filter. Each
 * call loads the item from the mailbox, and items of any other type skip the check. Guice builds
 * it by assisted injection: the extractor is injected, while mailbox and operation context come
 * from FilterFactory.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.FrequencyTypeNotYetImplementedError;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.mobile.v2.engine.actions.utils.FullInviteExtractor;

import org.openzal.zal.Appointment;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.lib.Filter;

public class FilterAcceptedOrTentative implements Filter<ItemInfo> {
    private FullInviteExtractor mFullInviteExtractor;
    private Mailbox mMailbox;
    private org.openzal.zal.OperationContext mZOperationContext;
    private Filter<ItemInfo> mChildFilter;

    @Inject
    public FilterAcceptedOrTentative(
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
        // 11 is the appointment item type
        if (mailItem.getType() == 11) {
            Appointment calendarEvent = mailItem.toAppointment();
            try {
                CalendarEventData info = mFullInviteExtractor
                    .extractInfoForSingleInvite(calendarEvent,
                        calendarEvent.getDefaultInviteOrNull());
                // An empty response type means no answer is recorded, and such an appointment is
                // not rejected here.
                Optional<AttendeeInviteStatus> responseType = info.getResponseType();
                if(responseType.hasValue()) {
                    // Example: a DECLINED or NEEDS_ACTION response returns true, while ACCEPTED or
                    // TENTATIVE fall through to the child.
                    if(!responseType.getValue().equals(AttendeeInviteStatus.ACCEPTED)
                        && !responseType.getValue().equals(AttendeeInviteStatus.TENTATIVE)) {
                        return true;
                    }
                }
            } catch (FrequencyTypeNotYetImplementedError ex) {
            }
        }
        // Reached for non-appointments, for kept or empty responses, and when extraction throws
        // FrequencyTypeNotYetImplementedError, which is swallowed so the child decides.
        return mChildFilter.filterOut(itemInfo);
    }

    @Override
    public void setChildFilter(Filter<ItemInfo> filter) {
        mChildFilter = filter;
    }
}
