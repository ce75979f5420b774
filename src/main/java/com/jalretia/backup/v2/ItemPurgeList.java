/*
 * Concurrent set of item ids chosen for purge, filled by the purge-list visitor and walked by the
 * item purge step; adding an id twice keeps one entry.
 */
package com.jalretia.backup.v2;

import io.netty.util.internal.ConcurrentSet;

import org.openzal.zal.ZimbraItemId;

public class ItemPurgeList {

    private final ConcurrentSet<ZimbraItemId> mItemsPurged = new ConcurrentSet<>();
    public static final String SEPARATOR = "/";

    public void append(ZimbraItemId item) {
        mItemsPurged.add(item);
    }

    public boolean contains(ZimbraItemId item) {
        return mItemsPurged.contains(item);
    }

    /**
     * Returns the live set, so changes made through it change this list.
     */
    public ConcurrentSet<ZimbraItemId> getList() {
        return mItemsPurged;
    }

    public void clean() {
        mItemsPurged.clear();
    }

    public int size() {
        return mItemsPurged.size();
    }
}
