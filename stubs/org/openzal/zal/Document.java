// Stand-in for the host mail server's API (org.openzal.zal): a document (type 8); content type, creator and description in its metadata.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Document extends Item
{
  public Document(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  @NotNull
  public String getContentType()
  {
    String contentType = getMetadata().get("ct");
    return contentType == null ? "application/octet-stream" : contentType;
  }

  @Nullable
  public String getCreator()
  {
    return getMetadata().get("cr");
  }

  @Nullable
  public String getDescription()
  {
    return getMetadata().get("de");
  }

  public boolean isDescriptionEnabled()
  {
    return getMetadata().getLong("dc", 1) != 0;
  }
}
