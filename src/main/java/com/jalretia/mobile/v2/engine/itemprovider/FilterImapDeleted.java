/*
 * Filters out items carrying the Flag.BITMASK_DELETED flag, loading each one from the mailbox.
 * Unflagged items are decided by the child filter, and so are lookups that throw ZimbraException.
 * The child passes everything until setChildFilter replaces it.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;

import org.openzal.zal.Flag;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class FilterImapDeleted implements Filter<ItemInfo> {

    private final Mailbox          mMailbox;
    private final OperationContext mZContext;
    private Filter<ItemInfo> mFilter;

    public FilterImapDeleted(Mailbox mailbox, OperationContext zContext)
    {
        mMailbox = mailbox;
        mZContext = zContext;
        mFilter = new FilterPassAll<>();
    }

    @Override
    public boolean filterOut(ItemInfo itemInfo) {
        try{
            // The type argument is passed as -1 here, unlike the contact-group skipper, which
            // passes the contact type.
            Item mailItem = mMailbox.getItemById(mZContext, itemInfo.itemId, (byte) -1);
            if(mailItem.isTagged(Flag.BITMASK_DELETED)) {
                return true;
            }
        } catch (ZimbraException e) {
            //All errors are solved delegating to the child filter
        }

        return mFilter.filterOut(itemInfo);
    }

    @Override
    public void setChildFilter(Filter<ItemInfo> filter) {
        mFilter = filter;
    }
}
