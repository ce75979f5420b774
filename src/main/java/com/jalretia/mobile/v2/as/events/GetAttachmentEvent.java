/*
 * Pairs an attachment file name with a ContentProvider for its content. The name is fixed at
 * construction. The provider can be replaced through setContentProvider, so the encoder sees
 * whichever provider was set last before encode runs. Jackson builds the event from "fileName" and
 * "contentProvider".
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;

import java.io.IOException;

public class GetAttachmentEvent implements Event {
  private final String mFileName;
  /**
   * Not final, unlike the file name, so that setContentProvider can swap it after construction.
   */
  private ContentProvider mInputStream;

  @JsonCreator
  public GetAttachmentEvent(
      @JsonProperty("fileName") String fileName,
      @JsonProperty("contentProvider") ContentProvider contentProvider
  ) {
    mFileName = fileName;
    mInputStream = contentProvider;
  }

  public ContentProvider getContentProvider() {
    return mInputStream;
  }

  public void setContentProvider(ContentProvider inputStream) {
    mInputStream = inputStream;
  }

  public String getFileName() {
    return mFileName;
  }

  @Override public void encode(AsWriter asWriter, Encoder encoder)
      throws IOException {
    encoder.encode(asWriter, this);
  }
}
