/*
 * Keeps only deleted changes. A change not marked deleted is always filtered out. A deleted one is
 * passed to the child filter, which passes everything until setChildFilter replaces it.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;

import org.openzal.zal.ItemChange;
import org.openzal.zal.lib.Filter;

public class DeletedChangeFilter implements Filter<ItemChange> {
    private Filter<ItemChange> mFilter;

    public DeletedChangeFilter()
    {
        mFilter = new FilterPassAll<>();
    }

    @Override
    public boolean filterOut(ItemChange itemChange) {
        if(itemChange.deleted) {
            return mFilter.filterOut(itemChange);
        }
        return true;
    }

    @Override
    public void setChildFilter(Filter<ItemChange> filter) {
        mFilter = filter;
    }
}
