/*
 * Classifies mailbox folders for the sync protocol. An instance pairs one of the TYPE_ codes with
 * a folder id and turns them into an item type byte. The static folderType and folderItemType
 * methods classify a folder by its own id when that id is 32 or less, and by its default view
 * otherwise. Both static methods throw a RuntimeException for any id or view they do not list,
 * instead of returning a fallback, so callers must pass only folders these tables cover.
 */
package com.jalretia.mobile.v2.engine.utils;

import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.events.types.CollectionType;
import com.jalretia.mobile.v2.engine.ItemId;

import org.openzal.zal.Folder;

public class ActivesyncType {

  /**
   * These codes are held in mActivesyncId and returned by id() and toString. TYPE_INVALID,
   * TYPE_GENERIC, TYPE_JOURNAL, TYPE_USER_JOURNAL, TYPE_UNKNOWN and TYPE_RECIPIENT_CACHE are not
   * cased in getZimbraType, so they all fall to its default of -1.
   */
  public static final int TYPE_INVALID        = -1;
  public static final int TYPE_GENERIC        = 1;
  public static final int TYPE_INBOX          = 2;
  public static final int TYPE_DRAFTS         = 3;
  public static final int TYPE_TRASH          = 4;
  public static final int TYPE_SENT           = 5;
  public static final int TYPE_OUTBOX         = 6;
  public static final int TYPE_TASKS          = 7;
  public static final int TYPE_CALENDAR       = 8;
  public static final int TYPE_CONTACTS       = 9;
  public static final int TYPE_NOTES          = 10;
  public static final int TYPE_JOURNAL        = 11;
  public static final int TYPE_USER_MAILS     = 12;
  public static final int TYPE_USER_CALENDAR  = 13;
  public static final int TYPE_USER_CONTACTS  = 14;
  public static final int TYPE_USER_TASKS     = 15;
  public static final int TYPE_USER_JOURNAL   = 16;
  public static final int TYPE_USER_NOTES     = 17;
  public static final int TYPE_UNKNOWN        = 18;
  public static final int TYPE_RECIPIENT_CACHE= 19;

  private final int mActivesyncId;
  private final int mFolderId;

  private ActivesyncType(int activesyncId, int folderId)
  {
    mActivesyncId = activesyncId;
    mFolderId = folderId;
  }

  /**
   * Looks up a fixed table. The five mail-like codes give 5, or 16 when the paired folder id is
   * exactly 14. Trash gives 5 whatever the folder id is. Calendar codes give 11, task codes 15,
   * contact codes 6 and note codes 9. For example, TYPE_SENT with folder id 14 returns 16, and
   * with folder id 5 returns 5.
   */
  public byte getZimbraType()
  {
    switch (mActivesyncId) {
      case TYPE_INBOX:
      case TYPE_OUTBOX:
      case TYPE_USER_MAILS:
      case TYPE_SENT:
      case TYPE_DRAFTS:
        if (mFolderId == 14) {
          return 16;
        }
        else {
          return 5;
        }
      case TYPE_TRASH:
        return 5;
      case TYPE_CALENDAR:
      case TYPE_USER_CALENDAR:
        return 11;
      case TYPE_TASKS:
      case TYPE_USER_TASKS:
        return 15;
      case TYPE_CONTACTS:
      case TYPE_USER_CONTACTS:
        return 6;
      case TYPE_NOTES:
      case TYPE_USER_NOTES:
        return 9;
      default:
        return -1;
    }
  }

  public int id()
  {
    return mActivesyncId;
  }

  @Override
  public String toString() {
    return String.valueOf(mActivesyncId);
  }

  public static CollectionType folderType(Folder folder) {
    return folderType(new ItemId(folder.getFolderId()), folder.getDefaultView());
  }

  public static CollectionType folderType(ItemId folderId, int defaultView) {
    CollectionType folderType;
    // Only ids of 32 or less that are not reached through a mountpoint are classified by id. A
    // mountpointed id of 2, for example, goes to the default-view switch instead.
    if( !folderId.hasMountpoint() && folderId.getItemId() <= 32) {
      // Ids 1, 8, 9, 11, 12, 13, 16 and 17, and any unlisted id up to 32, throw. Ids 4 and 14 both
      // map to UserCreatedMailFolder.
      switch (folderId.getItemId()) {
        case 1:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
        case 16:
        case 17:
          throw new RuntimeException();
        case 2:
          folderType = CollectionType.Inbox;
          break;
        case 3:
          folderType = CollectionType.DeletedItems;
          break;
        case 4:
          folderType = CollectionType.UserCreatedMailFolder;
          break;
        case 5:
          folderType = CollectionType.Sent;
          break;
        case 6:
          folderType = CollectionType.Draft;
          break;
        case 7:
          folderType = CollectionType.Contacts;
          break;
        case 10:
          folderType = CollectionType.Calendar;
          break;
        case 15:
          folderType = CollectionType.Task;
          break;
        case 14:
          folderType = CollectionType.UserCreatedMailFolder;
          break;
        default:
          throw new RuntimeException();
      }
    } else {
      // A view of -1 is handled like 5, as a user mail folder. A view other than 5, 11, 6, 13, 15
      // or -1 throws.
      switch (defaultView) {
        case 5:
          folderType = CollectionType.UserCreatedMailFolder;
          break;
        case 11:
          folderType = CollectionType.UserCreatedCalendar;
          break;
        case 6:
          folderType = CollectionType.UserCreatedContacts;
          break;
        case 13:
          folderType = CollectionType.UserCreated;
          break;
        case 15:
          folderType = CollectionType.UserCreatedTask;
          break;
        case -1:
          folderType = CollectionType.UserCreatedMailFolder;
          break;
        default:
          throw new RuntimeException();
      }
    }
    return folderType;
  }

  public static ItemType folderItemType(Folder folder) {
    return folderItemType(folder.getFolderId(), folder.getDefaultView());
  }

  /**
   * Uses the same id-or-view split as folderType, but it takes a plain int, so there is no
   * mountpoint check: any id of 32 or less is classified by id. View 13 also differs: folderType
   * returns UserCreated for it, while this method throws.
   */
  public static ItemType folderItemType(int folderId, int defaultView) {
    if( folderId <= 32) {
      switch (folderId) {
        case 1:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
        case 16:
        case 17:
          throw new RuntimeException();
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 14:
          return ItemType.Email;
        case 7:
          return ItemType.Contacts;
        case 10:
          return ItemType.Calendar;
        case 15:
          return ItemType.Tasks;
        default:
          throw new RuntimeException();
      }
    } else {
      switch (defaultView) {
        case 5:
        case -1:
          return ItemType.Email;
        case 11:
          return ItemType.Calendar;
        case 6:
          return ItemType.Contacts;
        case 15:
          return ItemType.Tasks;
        default:
          throw new RuntimeException();
      }
    }
  }
}
