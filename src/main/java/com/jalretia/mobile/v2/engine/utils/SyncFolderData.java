/*
 * Holds one folder's sync hierarchy fields, built from a local Folder or from a JSON entry. The
 * JSON keys "id", "type", "defaultView", "name", "parent" and "seq" match the ones
 * RemoteFolderHierarchyHelper writes.
 */
package com.jalretia.mobile.v2.engine.utils;

import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.mobile.v2.engine.ItemId;

import org.openzal.zal.Folder;

public class SyncFolderData
{
  private final ItemId mId;
  private final int mType;
  private final String mName;
  private final int mDefaultView;
  private final ItemId mParent;
  private final int mSequence;

  public SyncFolderData(JSONObject serializedFolder)
    throws JSONException
  {
    // Any missing key throws JSONException. The id and parent strings are parsed back through
    // ItemId.fromString.
    this(
      ItemId.fromString(serializedFolder.getString("id")),
      serializedFolder.getInt("type"),
      serializedFolder.getInt("defaultView"),
      serializedFolder.getString("name"),
      ItemId.fromString(serializedFolder.getString("parent")),
      serializedFolder.getInt("seq")
    );
  }

  public SyncFolderData(Folder folder) {
    // Folder id 11 is stored as ItemId 0, and every other id is kept as is. Parent ids are not
    // remapped, so a child of folder 11 still names 11 as its parent.
    this(
      folder.getId() == 11 ? new ItemId(0) : new ItemId(folder.getId()),
      folder.getType(),
      folder.getDefaultView(),
      folder.getName(),
      new ItemId(folder.getParentId()),
      folder.getModifiedSequence()
    );
  }

  public SyncFolderData(
    ItemId id,
    int type,
    int defaultView,
    String name,
    ItemId parent,
    int sequence)
  {
    mId = id;
    mType = type;
    mDefaultView = defaultView;
    mName = name;
    mParent = parent;
    mSequence = sequence;
  }

  public ItemId getId()
  {
    return mId;
  }

  public int getType()
  {
    return mType;
  }

  public String getName()
  {
    return mName;
  }

  public ItemId getParent()
  {
    return mParent;
  }

  public int getSequence()
  {
    return mSequence;
  }

  public int getDefaultView() {
    return mDefaultView;
  }
}
