/*
 * Each constructor fills one of the two forms and gives every field of the other form an empty
 * Optional. A reader can therefore tell the forms apart by whether getLongId has a value, and then
 * read either the long id or the item id.
 */
package com.jalretia.mobile.v2.as.commands.types;

import com.jalretia.mobile.v2.as.commands.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * The Source element of SmartReply and SmartForward: the original message, by folder, item and
 * occurrence or by the long id of a search result.
 */
public class SourceData
{
  private final Optional<String> mFolderId;
  private final Optional<String> mItemId;
  private final Optional<String> mInstanceId;
  private final Optional<String> mLongId;

  public SourceData(@Nullable String folderId, @Nullable String itemId, @Nullable String instanceId)
  {
    mFolderId = new Optional<String>(folderId);
    mItemId = new Optional<String>(itemId);
    mInstanceId = new Optional<String>(instanceId);
    mLongId = new Optional<String>();
  }

  /**
   * Long-id form: the folder, item and instance fields are all created empty here.
   */
  public SourceData(String longId)
  {
    mFolderId = new Optional<String>();
    mItemId = new Optional<String>();
    mInstanceId = new Optional<String>();
    mLongId = new Optional<String>(longId);
  }

  public Optional<String> getItemId()
  {
    return mItemId;
  }

  public Optional<String> getLongId()
  {
    return mLongId;
  }
}
