/*
 * Carries a FolderSync request, whose only part is the sync key.
 */
package com.jalretia.mobile.v2.as.commands;

/**
 * FolderSync request: the sync key of the folder hierarchy the device holds ("0" for none).
 */
public class FolderSyncCommand implements Command
{
  /**
   * The key may be absent, so readers must check hasValue before getValue.
   */
  private final Optional<String> mSyncKey;

  public FolderSyncCommand(Optional<String> syncKey)
  {
    mSyncKey = syncKey;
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
}
