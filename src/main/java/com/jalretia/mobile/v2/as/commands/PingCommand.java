/*
 * Carries a Ping request. Unlike the other commands its fields are mutable, and it can be built by
 * Jackson from the "heartBeat" and "folders" properties. The setters let a stored Ping fill in a
 * part the new request left out.
 */
package com.jalretia.mobile.v2.as.commands;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.parsers.FolderInfo;

import java.util.List;

/**
 * Ping request: the heartbeat in seconds and the folders to watch. CacheStorageImpl stores it as
 * JSON under "Ping", so a Ping without folders or heartbeat takes those of the last one.
 */
public class PingCommand implements Command
{
  /**
   * Neither field is final, because the setters change them after construction.
   */
  private Optional<Long>   mHeartBeat;
  private List<FolderInfo> mFolders;

  @JsonCreator
  public PingCommand(
    @JsonProperty("heartBeat") Optional<Long> heartBeat,
    @JsonProperty("folders") List<FolderInfo> folders
  )
  {
    // Both values are kept as given; a missing JSON property would leave a field null.
    mHeartBeat = heartBeat;
    mFolders = folders;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<Long> getHeartBeat()
  {
    return mHeartBeat;
  }

  /**
   * Replaces the heartbeat, for example with one taken from the stored Ping.
   */
  public void setHeartBeat(Optional<Long> heartBeat)
  {
    mHeartBeat = heartBeat;
  }

  public List<FolderInfo> getFolders()
  {
    return mFolders;
  }

  /**
   * Replaces the folder list by reference, without copying it.
   */
  public void setFolders(List<FolderInfo> folders)
  {
    mFolders = folders;
  }
}
