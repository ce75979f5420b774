/*
 * Filters out appointments whose default invite shows a NEEDS_ACTION response, loading each item
 * from the mailbox and converting it with toAppointment without a type check. Any other response,
 * an absent response, or FrequencyTypeNotYetImplementedError raised during extraction leaves the
 * decision to the child filter, which passes everything by default. Guice builds it by assisted
 * injection through FilterFactory.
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

public class FilterNeedsAction implements Filter<ItemInfo> {
    private FullInviteExtractor mFullInviteExtractor;
    private Mailbox mMailbox;
    private org.openzal.zal.OperationContext mZOperationContext;
    private Filter<ItemInfo> mChildFilter;

    @Inject
    public FilterNeedsAction(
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
            Optional<AttendeeInviteStatus> responseType = info.getResponseType();
            // With no response recorded, the child decides at once. This gives the same result as
            // the final child call, which covers other responses and the swallowed extraction
            // error.
            if(!responseType.hasValue()) {
                return mChildFilter.filterOut(itemInfo);
            }
            else {
                // Example: ACCEPTED, TENTATIVE or DECLINED fall through to the child, and only
                // NEEDS_ACTION returns true.
                if(responseType.getValue().equals(AttendeeInviteStatus.NEEDS_ACTION)) {
                    return true;
                }
            }
        } catch (FrequencyTypeNotYetImplementedError ex) {
        }
        return mChildFilter.filterOut(itemInfo);
    }

    @Override
    public void setChildFilter(Filter<ItemInfo> filter) {
        mChildFilter = filter;
    }
}
