/*
 * Filters out contacts whose type field is "group", loading each item from the mailbox. Any other
 * item is decided by the child filter, and so is any item whose lookup or read throws
 * ZimbraException. The child passes everything until setChildFilter replaces it.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;

import org.openzal.zal.ContactConstants;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class FilerContactGroupSkipper implements Filter<ItemInfo> {

    private Mailbox mMailbox;
    private Filter<ItemInfo> mFilter;
    private org.openzal.zal.OperationContext mZContext;

    public FilerContactGroupSkipper(Mailbox mailbox, OperationContext zContext)
    {
        mMailbox = mailbox;
        mZContext = zContext;
        mFilter = new FilterPassAll<>();
    }

    @Override
    public boolean filterOut(ItemInfo itemInfo) {
        try {
            // 6 is the contact item type
            Item mailItem = mMailbox.getItemById(mZContext, itemInfo.itemId, (byte) 6);
            // The loaded item's type is checked again, so toContact is reached only for items that
            // really are of type 6.
            if(mailItem.getType() == 6) {
                String value = mailItem.toContact().get(ContactConstants.A_type);
                // The null check sends contacts with no type field on to the child. The comparison
                // is case-sensitive, so only the exact value "group" is skipped.
                if(value != null && value.equals("group")) {
                    return true;
                }
            }
        } catch (ZimbraException e) {
            //all errors are solved delegating to the child filter
        }

        return mFilter.filterOut(itemInfo);
    }

    @Override
    public void setChildFilter(Filter<ItemInfo> filter) {
        mFilter = filter;
    }
}
