/*
 * Maps a folder's default view byte to an item type: 11 gives calendar, 15 tasks, 5 and 16 email,
 * 6 contacts and -1 Unknown. Any other view throws.
 */
package com.jalretia.mobile.v2.engine.utils;

import com.jalretia.mobile.v2.as.ItemType;

public class ItemTypes {

  public static ItemType getFolderClassType(byte defaultView)
  {
    switch (defaultView) {
      case 11:
        return ItemType.Calendar;
      case -1:
        return ItemType.Unknown;
      case 15:
        return ItemType.Tasks;
      case 5:
      case 16:
        return ItemType.Email;
      case 6:
        return ItemType.Contacts;
      default:
        throw new RuntimeException("Invalid folder default view");
    }
  }
}
