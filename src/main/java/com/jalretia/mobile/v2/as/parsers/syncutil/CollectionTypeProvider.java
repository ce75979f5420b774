/*
 * Looks up the item type that a collection's commands are parsed as.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.ItemType;

public interface CollectionTypeProvider
{
  public ItemType getTypeForCollectionId(
          String collectionId
  );

}
