/*
 * Filters calendar items by comparing their default invite's sequence with a fixed threshold.
 * MORE_THAN rejects higher sequences and LESS_THAN rejects lower ones, so an equal sequence is
 * never rejected by the comparison. Items with no default invite are kept outright, without asking
 * the child filter. Otherwise the child is consulted only when the comparison does not already
 * reject the item.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;

import org.openzal.zal.CalendarItem;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.lib.Filter;

public abstract class FilterBySequence implements Filter<ItemInfo> {
    private int mSequence;

    enum Type {
        MORE_THAN,
        LESS_THAN
    }

    private Type mType;
    private Mailbox mMailbox;
    private OperationContext mZOperationContext;
    private Filter<ItemInfo> mChildFilter;

    public FilterBySequence(int sequence, Type type, Mailbox mailbox, OperationContext zOperationContext) {
        mSequence = sequence;
        mType = type;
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
        // No type check precedes toCalendarItem; every item is converted as found.
        CalendarItem sampleItem = mailItem.toCalendarItem();
        Invite invite = sampleItem.getDefaultInviteOrNull();

        if (invite == null) {
            return false;
        }

        int inviteSequence = invite.getSequence();
        boolean value = false;
        // Example with threshold 5 and LESS_THAN: sequence 3 is rejected, while 5 or 7 are left to
        // the child filter.
        switch (mType) {
            case MORE_THAN:
                value = inviteSequence > mSequence;
                break;
            case LESS_THAN:
                value = inviteSequence < mSequence;
                break;
        }
        return value || mChildFilter.filterOut(itemInfo);
    }

    @Override
    public void setChildFilter(Filter<ItemInfo> filter) {
        mChildFilter = filter;
    }
}
