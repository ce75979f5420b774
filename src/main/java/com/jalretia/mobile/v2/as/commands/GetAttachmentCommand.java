/*
 * Carries the attachment name of a GetAttachment request.
 */
package com.jalretia.mobile.v2.as.commands;

import com.jalretia.mobile.v2.as.Context;

/**
 * GetAttachment request (EAS 2.5 to 12.1): the attachment named in the query string.
 */
public class GetAttachmentCommand implements Command
{
  private final Optional<String> mAttachmentName;

  /**
   * Only the name is kept; the context passed in is not stored.
   */
  public GetAttachmentCommand(Context context, String attachmentName)
  {
    // A null name becomes an absent Optional.
    mAttachmentName = new Optional<String>(attachmentName);
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<String> getAttachmentName()
  {
    return mAttachmentName;
  }
}
