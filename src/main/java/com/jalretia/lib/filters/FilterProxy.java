/*
 * Wraps a Filter<T> so it can be used as a Filter<C>. An item is dropped when the wrapped filter
 * rejects it or when the child filter does. The child filter passes everything until
 * setChildFilter replaces it.
 */
package com.jalretia.lib.filters;

import org.openzal.zal.lib.Filter;

public class FilterProxy<T, C extends T> implements Filter<C> {
    public FilterProxy(Filter<T> mFilter) {
        this.mFilter = mFilter;
        mChildFilter = new FilterPassAll<C>();
    }

    @Override
    public boolean filterOut(C item) {
        // The || stops early, so the child filter never sees an item that the wrapped filter
        // already rejected.
        return mFilter.filterOut(item) || mChildFilter.filterOut(item);
    }

    @Override
    public void setChildFilter(Filter<C> mCurrentFilter) {
        mChildFilter = mCurrentFilter;
    }

    private final Filter<T> mFilter;
    private Filter<C> mChildFilter;
}
