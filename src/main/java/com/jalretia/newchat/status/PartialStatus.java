/*
 * Read-only view of a status: its type and its text.
 */
package com.jalretia.newchat.status;

public interface PartialStatus {

  public Status.StatusType getType();

  public String getText();
}
