/*
 * Maps an ActiveSync folder type to the view byte used when a device creates a folder, grouping
 * system and user folders of the same kind.
 */
package com.jalretia.mobile.utils;

import com.jalretia.mobile.v2.engine.utils.ActivesyncType;

/**
 * Default view of the mail server for a folder that a device creates, from its ActiveSync folder
 * type; -1 for a type with no view (generic, journal, unknown).
 */
public class EASToZimbraFolder
{
  private static final byte sViewMessage     = 5;
  private static final byte sViewContact     = 6;
  private static final byte sViewNote        = 9;
  private static final byte sViewAppointment = 11;
  private static final byte sViewTask        = 15;

  /**
   * Built-in and user folders of one kind share a view, so TYPE_INBOX and TYPE_USER_MAILS both
   * give sViewMessage; any type not listed returns -1, so callers must check for it before using
   * the result as a view.
   */
  public static byte convActiveSyncFolderTypeToZimbraType(int folderType)
  {
    switch( folderType )
    {
      case ActivesyncType.TYPE_INBOX:
      case ActivesyncType.TYPE_OUTBOX:
      case ActivesyncType.TYPE_USER_MAILS:
      case ActivesyncType.TYPE_SENT:
      case ActivesyncType.TYPE_DRAFTS:
      case ActivesyncType.TYPE_TRASH:
        return sViewMessage;
      case ActivesyncType.TYPE_CALENDAR:
      case ActivesyncType.TYPE_USER_CALENDAR:
        return sViewAppointment;
      case ActivesyncType.TYPE_TASKS:
      case ActivesyncType.TYPE_USER_TASKS:
        return sViewTask;
      case ActivesyncType.TYPE_CONTACTS:
      case ActivesyncType.TYPE_USER_CONTACTS:
        return sViewContact;
      case ActivesyncType.TYPE_NOTES:
      case ActivesyncType.TYPE_USER_NOTES:
        return sViewNote;
      default:
        return -1;
    }
  }
}
