// Stand-in for the host mail server's API (org.openzal.zal): a folder item (type 1); view, attributes, url and ACL live in its metadata.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.NoSuchFolderException;
import org.openzal.zal.exceptions.ZimbraException;

public class Folder extends Item
{
  static final int ID_USER_ROOT = 1;
  static final int ID_ROOT = 11;

  public Folder(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  public Folder(@NotNull Item item)
  {
    super(item.getMailbox(), item.getUnderlyingData());
    if (item.getType() != Mailbox.TYPE_FOLDER && item.getType() != Mailbox.TYPE_SEARCHFOLDER && item.getType() != Mailbox.TYPE_MOUNTPOINT)
    {
      throw new NoSuchFolderException("item " + item.getId() + " is not a folder");
    }
  }

  public byte getDefaultView()
  {
    return (byte) getMetadata().getLong("view", 0);
  }

  public byte getAttributes()
  {
    return (byte) getMetadata().getLong("attrs", 0);
  }

  @Nullable
  public String getUrl()
  {
    return getMetadata().get("url");
  }

  @Nullable
  public Acl getACL()
  {
    return Acl.fromItemMetadata(mData.metadata);
  }

  public boolean isRoot()
  {
    return getId() == ID_USER_ROOT || getId() == ID_ROOT;
  }

  @NotNull
  public Folder getParent()
  {
    if (mMailbox == null || getParentId() == getId())
    {
      return this;
    }
    return mMailbox.getFolderById(null, getParentId());
  }

  /**
   * True when this folder is an ancestor of the other folder (a folder is not its own parent).
   */
  public boolean isParentOf(@NotNull Folder folder)
  {
    Folder current = folder;
    for (int depth = 0; depth < 64; depth++)
    {
      if (current.getId() == current.getParentId() || current.getId() == ID_ROOT)
      {
        return false;
      }
      if (current.getParentId() == getId())
      {
        return true;
      }
      try
      {
        current = current.getParent();
      }
      catch (ZimbraException e)
      {
        return false;
      }
    }
    return false;
  }

  /**
   * The owner, or an account the folder's ACL gives read access to.
   */
  public boolean canAccess(@NotNull Account account)
  {
    if (mMailbox == null)
    {
      return false;
    }
    return mMailbox.canRead(new OperationContext(account), getId());
  }

  /**
   * "/" for the root, else the parent's path and the folder's name.
   */
  @NotNull
  @Override
  public String getPath()
  {
    if (isRoot())
    {
      return "/";
    }
    String name = getName();
    if (mMailbox == null || getParentId() <= 0 || getParentId() == getId())
    {
      return "/" + name;
    }
    String parentPath;
    try
    {
      parentPath = getParent().getPath();
    }
    catch (ZimbraException e)
    {
      parentPath = "/";
    }
    return (parentPath.endsWith("/") ? parentPath : parentPath + "/") + name;
  }
}
