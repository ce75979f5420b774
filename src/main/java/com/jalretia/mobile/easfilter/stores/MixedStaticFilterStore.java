/*
 * Places a fixed set of static filters ahead of the filters of another store. It shifts every
 * position by the static count before delegating. Static filters cannot be added again, removed or
 * moved past.
 */
package com.jalretia.mobile.easfilter.stores;

import com.jalretia.mobile.easfilter.Filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MixedStaticFilterStore implements FilterStore {

    /**
     * A fixed-size view over the constructor array; these always occupy positions 0 to size-1 of
     * the combined list.
     */
    final List<Filter> mStaticFilters;
    final FilterStore  mFilterStore;

    public MixedStaticFilterStore(Filter[] filters, FilterStore store) {
        mFilterStore = store;
        mStaticFilters = Arrays.asList(filters);
    }

    @Override
    public List<Filter> getAllFilters() throws IOException {
        ArrayList<Filter> filterList = new ArrayList<>();
        // Static filters come first, so a delegate filter at delegate position p appears here at p
        // + mStaticFilters.size().
        filterList.addAll(mStaticFilters);
        filterList.addAll(mFilterStore.getAllFilters());
        return filterList;
    }

    @Override
    public boolean addFilter(Filter filter) throws IOException {
        // A filter equal to a static one is rejected with false before the delegate is asked.
        for (Filter currentFilter : mStaticFilters) {
            if (currentFilter.equals(filter)) {
                return false;
            }
        }
        return mFilterStore.addFilter(filter);
    }

    @Override
    public boolean removeFilter(Filter filter) throws IOException {
        // Only the delegate is searched, so a static filter is never removed; the result is what
        // the delegate reports.
        return mFilterStore.removeFilter(filter);
    }

    @Override
    public void removeFilter(int position) throws IOException {
        // With 2 static filters, position 3 becomes delegate position 1, while position 1 gives -1
        // and is refused.
        int adjustedPosition = position - mStaticFilters.size();
        if (adjustedPosition < 0) {
            throw new IndexOutOfBoundsException("Unable to remove a static filter.");
        }
        mFilterStore.removeFilter(adjustedPosition);
    }

    @Override
    public void moveFilter(int fromPosition, int toPosition) throws IOException {
        // Only the target is checked here. With 2 static filters, from=1 becomes -1 in the
        // delegate, and a list-based delegate throws IndexOutOfBoundsException for that.
        if (toPosition < mStaticFilters.size()) {
            throw new IndexOutOfBoundsException("Unable to move a filter before a static filter.");
        } else {
            mFilterStore.moveFilter(fromPosition  - mStaticFilters.size(), toPosition - mStaticFilters.size());
        }
    }
}
