/*
 * Splits an attachment reference of the form account id / item id / part id, as built by
 * AttachmentExtractor, back into its parts.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.mobile.v2.engine.ItemId;

public class AttachmentNameDecoder
{
  private final ItemId mItemId;
  private String[] mAttachmentName;

  public AttachmentNameDecoder(final String attachmentName)
  {
    // A reference without a slash is rejected here, and the item id is parsed eagerly, so a bad
    // one fails at construction too.
    if(attachmentName.contains("/"))
    {
      mAttachmentName = attachmentName.split("/");
      mItemId = ItemId.fromString(mAttachmentName[1]);
    }
    else
    {
      throw new RuntimeException("Unable to decode Attachment Name.");
    }
  }

  public String getAccountId()
  {
    return mAttachmentName[0];
  }

  public ItemId getItemId()
  {
    return mItemId;
  }

  public String getBodyPartId()
  {
    return mAttachmentName[2];
  }
}
