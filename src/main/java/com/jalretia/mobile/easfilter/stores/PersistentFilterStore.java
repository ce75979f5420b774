/*
 * Implements every store operation as load, edit, save. Each call reads the full list through
 * loadFilters, changes it in memory and writes the whole list back through saveNewFilters. Nothing
 * is cached between calls, so each method sees the latest saved state.
 */
package com.jalretia.mobile.easfilter.stores;

import com.jalretia.mobile.easfilter.Filter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public abstract class PersistentFilterStore implements FilterStore {
    @Override
    public List<Filter> getAllFilters() throws IOException {
        return loadFilters();
    }

    @Override
    public boolean addFilter(Filter filter) throws IOException {
        // The copy makes add possible even when loadFilters returns an unmodifiable list; a filter
        // equal to an existing one is refused.
        List<Filter> filterList = new LinkedList<>(getAllFilters());
        for (Filter currentFilter : filterList) {
            if (currentFilter.equals(filter)) {
                return false;
            }
        }
        filterList.add(filter);
        saveNewFilters(filterList);
        return true;
    }

    @Override
    public boolean removeFilter(Filter filter) throws IOException {
        List<Filter> filterList = getAllFilters();
        // Saves only when equals matched an element, so a miss leaves storage untouched.
        boolean found = filterList.remove(filter);
        if (found) {
            saveNewFilters(filterList);
        }
        return found;
    }

    @Override
    public void removeFilter(int position) throws IOException {
        List<Filter> filterList = getAllFilters();
        // An out-of-range position throws here, before anything is saved.
        filterList.remove(position);
        saveNewFilters(filterList);
    }

    /**
     * Must persist the full list in the given order; it replaces whatever was stored before.
     */
    protected abstract void saveNewFilters(List<Filter> filterList) throws IOException;
    protected abstract List<Filter> loadFilters() throws IOException;

    @Override
    public void moveFilter(int fromPosition, int toPosition) throws IOException {
        // A negative target is refused up front. A target past the end throws from add after the
        // remove, still before saving.
        if (toPosition < 0) {
            throw new IndexOutOfBoundsException(toPosition + " is not a valid index.");
        }
        List<Filter> filterList = getAllFilters();
        Filter removedFilter = filterList.remove(fromPosition);
        // [A,B,C] with move(0,2): removing A leaves [B,C], and inserting at 2 gives [B,C,A].
        filterList.add(toPosition, removedFilter);
        saveNewFilters(filterList);
    }
}
