/*
 * Carries the result of fetching one note: a server id, a SyncStatus and note data wrapped in
 * Optional. All three fields are final and set through the constructor, which Jackson fills from
 * "serverID", "status" and "noteEventData".
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.NoteEventData;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class NoteFetchResponseEvent implements Event {
  private final String mServerID;
  private final SyncStatus mStatus;
  private final Optional<NoteEventData> mNoteEventData;

  @JsonCreator
  public NoteFetchResponseEvent(@JsonProperty("serverID") @NotNull String serverID,
                                @JsonProperty("status") @NotNull SyncStatus status,
                                @JsonProperty("noteEventData") Optional<NoteEventData> noteEventData) {
    mServerID = serverID;
    mStatus = status;
    mNoteEventData = noteEventData;
  }

  public String getServerId() {
    return mServerID;
  }

  public SyncStatus getStatus() {
    return mStatus;
  }

  /**
   * May hold no value; OofEvent.getStateType shows the hasValue check made before reading one of
   * these.
   */
  public Optional<NoteEventData> getNoteEventData() {
    return mNoteEventData;
  }

  @Override public void encode(AsWriter asWriter, Encoder encoder)
      throws IOException {
    encoder.encode(asWriter, this);
  }
}
