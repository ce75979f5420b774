/*
 * Carries the result of fetching one contact: a server id, a SyncStatus and contact data wrapped
 * in Optional. Jackson builds it through the annotated constructor. The contact data is read and
 * written under the JSON name "emailEventData", and the getter's @JsonProperty carries the same
 * name, so serialized output feeds straight back into the constructor.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.ContactEventData;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ContactFetchResponseEvent implements Event {
  private String mServerId;
  private SyncStatus mStatus;
  /**
   * No setters exist, so none of the three fields changes after construction, although only this
   * one is declared final.
   */
  private final Optional<ContactEventData> mContactEventData;

  @JsonCreator
  public ContactFetchResponseEvent(
      @JsonProperty("serverId") @NotNull String serverId,
      @JsonProperty("status") @NotNull SyncStatus status,
      @JsonProperty("emailEventData") Optional<ContactEventData> emailEventData
  ) {
    mServerId = serverId;
    mStatus = status;
    mContactEventData = emailEventData;
  }

  public String getServerId() {
    return mServerId;
  }

  public SyncStatus getStatus() {
    return mStatus;
  }

  @JsonProperty("emailEventData")
  public Optional<ContactEventData> getContactEventData() {
    return mContactEventData;
  }

  @Override public void encode(AsWriter asWriter, Encoder encoder)
      throws IOException {
    encoder.encode(asWriter, this);
  }
}
