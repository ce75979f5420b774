/*
 * Carries the result of fetching one email: server id, SyncStatus and email data wrapped in
 * Optional, which may hold no value. Jackson builds it through the constructor from "serverId",
 * "status" and "emailEventData". The three getters hand the same values to the encoder after
 * encode passes the event along.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class EmailFetchResponseEvent implements Event {
  private String mServerId;
  private SyncStatus mStatus;
  /**
   * Only this field is final, but no setters exist, so the server id and status are also fixed
   * once built.
   */
  private final Optional<EmailEventData> mEmailEventData;

  @JsonCreator
  public EmailFetchResponseEvent(
      @JsonProperty("serverId") String serverId,
      @JsonProperty("status") @NotNull SyncStatus status,
      @JsonProperty("emailEventData") Optional<EmailEventData> emailEventData
  ) {
    mServerId = serverId;
    mStatus = status;
    mEmailEventData = emailEventData;
  }

  public String getServerId() {
    return mServerId;
  }

  public Optional<EmailEventData> getEmailEventData() {
    return mEmailEventData;
  }

  public SyncStatus getStatus() {
    return mStatus;
  }

  @Override public void encode(AsWriter asWriter, Encoder encoder)
      throws IOException {
    encoder.encode(asWriter, this);
  }
}
