/*
 * Writes the body-part status element, turning the Status enum into its numeric wire value.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.utils.BodyPartContent;

import java.io.IOException;

public class BodyPartStatusEncoder141 {

  private static final int TAG_STATUS = 0x111b;

  public void encode(final AsWriter writer, final BodyPartContent.Status status) throws IOException {
    writer.writeTagWithContent(TAG_STATUS, getStatusValue(status));
  }

  /**
   * Success maps to 0x1 and PartTooLarge to 0xB0. Any other constant throws RuntimeException, so a
   * new Status value needs its own case here.
   */
  @VisibleForTesting
  public int getStatusValue(final BodyPartContent.Status status) {
    switch (status) {
      case Success:
        return 0x1;
      case PartTooLarge:
        return 0xB0;
      default:
        throw new RuntimeException();
    }
  }
}
