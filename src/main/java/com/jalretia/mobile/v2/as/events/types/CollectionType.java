/*
 * Pairs each folder type with the integer code sent for it.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * The folder type of FolderSync (Type element).
 */
public enum CollectionType
{
  UserCreated(1),
  Inbox(2),
  Draft(3),
  DeletedItems(4),
  Sent(5),
  Task(7),
  Calendar(8),
  Contacts(9),
  UserCreatedMailFolder(12),
  UserCreatedCalendar(13),
  UserCreatedContacts(14),
  UserCreatedTask(15),
  UnknownFolder(18);

  /**
   * The wire code, which differs from ordinal(); for example, Calendar is ordinal 6 but code 8.
   */
  private final int mCode;

  CollectionType(int code)
  {
    mCode = code;
  }

  public int getCode()
  {
    return mCode;
  }
}
