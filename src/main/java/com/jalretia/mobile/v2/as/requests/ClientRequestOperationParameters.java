/*
 * Read-only view of an operation's attachment name, item id and two flags.
 */
package com.jalretia.mobile.v2.as.requests;

public interface ClientRequestOperationParameters
{
  boolean hasAttachmentName();

  String getAttachmentName();

  boolean hasItemId();

  String getItemId();

  boolean mustSaveInSent();

  boolean isMultipart();
}
