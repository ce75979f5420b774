/*
 * Supplies the deleted-item iterator that ContactItemProvider places ahead of moved items.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import java.util.Iterator;

import org.openzal.zal.ItemInfo;

public interface DeletedItemsStrategy {
    Iterator<ItemInfo> deletedItemsIterator();
}
