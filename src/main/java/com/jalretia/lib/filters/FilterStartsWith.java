/*
 * Drops every File whose name does not begin with the given prefix. Items that match are handed to
 * a child filter, which passes everything until setChildFilter replaces it.
 */
package com.jalretia.lib.filters;

import com.jalretia.lib.vfs.File;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Filter;

public class FilterStartsWith implements Filter<File> {

    public FilterStartsWith(@NotNull String current) {
        mCurrentString = current;
    }

    @Override
    public boolean filterOut(File item) {
        // String.startsWith is case-sensitive, so with prefix "log" a file named "Log1" is
        // dropped.
        if (!item.getName().startsWith(mCurrentString)) {
            return true;
        } else {
            return mChildFilter.filterOut(item);
        }
    }

    @Override
    public void setChildFilter(Filter<File> mCurrentFilter) {
        mChildFilter = mCurrentFilter;
    }

    private String mCurrentString;
    private Filter<File> mChildFilter = new FilterPassAll<File>();
}
