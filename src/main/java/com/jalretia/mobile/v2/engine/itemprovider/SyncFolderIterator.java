/*
 * Iterates over the mailbox items of type 1 that pass FilterSynchronizableFolder, returning each
 * as a Folder; the list is fetched once, in the constructor, and removal is unsupported.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilteredIterator;

import java.util.Collection;
import java.util.Iterator;

import org.openzal.zal.Folder;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.ZimbraException;

public class SyncFolderIterator implements Iterator<Folder> {

    private final FilteredIterator<Item> mFolderIterator;

    public SyncFolderIterator(Mailbox mbox, OperationContext zContext) throws ZimbraException {
        // item type 1: folders
        Collection<Item> folderList = mbox.getItemList((byte) 1, zContext);
        mFolderIterator = new FilteredIterator<Item>(new FilterSynchronizableFolder(), folderList.iterator());
    }

    @Override
    public boolean hasNext() {
        return mFolderIterator.hasNext();
    }

    @Override
    public Folder next() {
        // The cast assumes every item the filter passes is a Folder; any other type throws
        // ClassCastException here.
        return (Folder)mFolderIterator.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
