/*
 * Maps ActiveSync class names to item types and back. fromString accepts either the protocol class
 * name or the constant name, ignoring case, and toString gives the protocol name back.
 */
package com.jalretia.mobile.v2.as;

/**
 * The ActiveSync class of an item or collection. toString gives the class name of the protocol
 * ("Notes" for Note).
 */
public enum ItemType
{
  Email("Email"),
  Calendar("Calendar"),
  Tasks("Tasks"),
  Contacts("Contacts"),
  Note("Notes"),
  SMS("SMS"),
  Unknown("Unknown");

  private final String mClassName;

  ItemType(String className)
  {
    mClassName = className;
  }

  /**
   * Reads a class name of the protocol (also the constant's name), ignoring case. Any other
   * name gives Unknown.
   */
  public static ItemType fromString(String className)
  {
    // A null className throws NullPointerException here. Surrounding spaces are dropped, so "
    // Email " gives Email.
    String name = className.trim();
    for( ItemType type : values() )
    {
      // Note is why both checks exist: its class name differs from its constant name, so "notes"
      // and "NOTE" both give Note.
      if( type.mClassName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name) )
      {
        return type;
      }
    }
    return Unknown;
  }

  @Override
  public String toString()
  {
    return mClassName;
  }
}
