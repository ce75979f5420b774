/*
 * An ordered list of filters that can be changed by object or by zero-based position. The boolean
 * results tell whether the list changed.
 */
package com.jalretia.mobile.easfilter.stores;

import com.jalretia.mobile.easfilter.Filter;

import java.io.IOException;
import java.util.List;

public interface FilterStore {
    List<Filter> getAllFilters() throws IOException;
    boolean addFilter(Filter filter) throws IOException;
    boolean removeFilter(Filter filter) throws IOException;
    void removeFilter(int id) throws IOException;
    void moveFilter(int from, int to) throws IOException;
}
