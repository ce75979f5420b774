/*
 * Writes a mail priority as a single importance tag, mapping LOW, NORMAL and HIGH to 0, 1 and 2.
 * Guice's Singleton annotation makes the injector share one instance.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.types.MailPriority;

import java.io.IOException;

@Singleton
public class MailImportanceEncoder {
  private static final int TAG_IMPORTANCE = 530;


  public void encode(AsWriter writer, MailPriority importance) throws IOException {
    writer.writeTagWithContent(TAG_IMPORTANCE, getValue(importance));
  }

  private int getValue(MailPriority importance) {
    // Any other priority throws RuntimeException with no message, and a null priority throws
    // NullPointerException at the switch.
    switch (importance) {
      case NORMAL:
        return 1;
      case HIGH:
        return 2;
      case LOW:
        return 0;
      default:
        throw new RuntimeException();
    }
  }
}
