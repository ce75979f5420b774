// Stand-in for the host mail server's API (org.openzal.zal): a mountpoint (type 13), a folder that links a folder of another account.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Mountpoint extends Folder
{
  public Mountpoint(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  /**
   * Id of the account that owns the linked folder.
   */
  @Nullable
  public String getOwnerId()
  {
    return getMetadata().get("zid");
  }

  public int getRemoteId()
  {
    return (int) getMetadata().getLong("rid", -1);
  }

  @Nullable
  public String getRemoteUuid()
  {
    return getMetadata().get("ruuid");
  }

  @Override
  public String toString()
  {
    return "mountpoint " + getId() + " (" + getPath() + ") -> " + getOwnerId() + ":" + getRemoteId();
  }
}
