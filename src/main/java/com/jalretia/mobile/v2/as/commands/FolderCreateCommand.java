/*
 * Carries the parsed parts of a FolderCreate request. Every part is an Optional, so a missing
 * element is held as absent rather than null.
 */
package com.jalretia.mobile.v2.as.commands;

/**
 * FolderCreate request: the folder to create under a parent, with its type and name.
 */
public class FolderCreateCommand implements Command
{
  /**
   * Reading an absent part with getValue throws NoSuchElementException, so readers check hasValue
   * or use optValue.
   */
  private final Optional<String> mSyncKey;
  private final Optional<String> mParentId;
  private final Optional<String> mDisplayName;
  /**
   * The folder type is kept as the raw integer from the request.
   */
  private final Optional<Integer> mType;
  private final Optional<String> mServerId;

  /**
   * The Optionals are stored as given; a null argument would be stored as null, not as absent.
   */
  public FolderCreateCommand(Optional<String> syncKey, Optional<String> parentId, Optional<String> displayName, Optional<Integer> type, Optional<String> serverId)
  {
    mSyncKey = syncKey;
    mParentId = parentId;
    mDisplayName = displayName;
    mType = type;
    mServerId = serverId;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<String> getSyncKey()
  {
    return mSyncKey;
  }

  public Optional<String> getParentId()
  {
    return mParentId;
  }

  public Optional<String> getDisplayName()
  {
    return mDisplayName;
  }

  public Optional<Integer> getType()
  {
    return mType;
  }
}
