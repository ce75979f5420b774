/*
 * Declares the integer id that a stored entity reports.
 */
package com.jalretia.newchat.db;

public interface PersistentEntity
{

  public int getEntityId();

}
