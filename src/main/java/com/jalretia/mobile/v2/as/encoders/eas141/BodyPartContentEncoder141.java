/*
 * Writes one body-part element for an item. It opens the element, writes the status through
 * BodyPartStatusEncoder141, the numeric item-type code and the size, then writes the truncated
 * flag, a data stream and a preview when each is present, and closes the element. The StartEvent
 * and EndEvent overrides inherited from EncoderAdapter do nothing, so output comes only from the
 * BodyPartContent overload.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.utils.BodyPartContent;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@Singleton
public class BodyPartContentEncoder141 extends EncoderAdapter {

  /**
   * Item-type codes as bytes; getTypeCode returns only five of them plus -1, and the rest are
   * declared but unused here.
   */
  private static final byte TYPE_UNKNOWN = -1;
  private static final byte TYPE_FOLDER = 1;
  private static final byte TYPE_SEARCHFOLDER = 2;
  private static final byte TYPE_TAG = 3;
  private static final byte TYPE_CONVERSATION = 4;
  private static final byte TYPE_MESSAGE = 5;
  private static final byte TYPE_CONTACT = 6;
  private static final byte TYPE_DOCUMENT = 8;
  private static final byte TYPE_NOTE = 9;
  private static final byte TYPE_FLAG = 10;
  private static final byte TYPE_APPOINTMENT = 11;
  private static final byte TYPE_VIRTUAL_CONVERSATION = 12;
  private static final byte TYPE_MOUNTPOINT = 13;
  private static final byte TYPE_WIKI = 14;
  private static final byte TYPE_TASK = 15;
  private static final byte TYPE_CHAT = 16;
  private static final byte TYPE_COMMENT = 17;
  private static final byte TYPE_LINK = 18;

  /**
   * Wire tag numbers written as they stand by AsWriter.
   */
  private static final int TAG_BODYPART =      0x111a;
  private static final int TAG_TYPE =          0x1106;
  private static final int TAG_SIZE =          0x110c;
  private static final int TAG_TRUNCATED =     0x110d;
  private static final int TAG_DATA =          0x110b;
  private static final int TAG_PREVIEW =       0x1118;

  private final BodyPartStatusEncoder141 mStatusEncoder;

  @Inject
  public BodyPartContentEncoder141(BodyPartStatusEncoder141 statusEncoder) {
    mStatusEncoder = statusEncoder;
  }

  /**
   * This and the EndEvent overload are empty, so event-driven encoding produces no body-part
   * output.
   */
  @Override
  public void encode(final AsWriter writer, final StartEvent startEvent) throws IOException {
  }

  @Override
  public void encode(final AsWriter writer, final EndEvent event) throws IOException {
  }

  /**
   * Child tags come out in the order of these statements, and the final writeEndTag closes
   * TAG_BODYPART, so every child write must stay between them.
   */
  public void encode(final AsWriter writer, final BodyPartContent body) throws IOException {
    writer.writeTagWithContent(TAG_BODYPART);
    mStatusEncoder.encode(writer, body.getStatus());
    writer.writeTagWithContent(TAG_TYPE, getTypeCode(body.getType()));
    writer.writeTagWithContent(TAG_SIZE, body.getSize());
    // Only a true flag is written; a false one leaves the element out instead of writing false.
    if (body.isTruncated()) {
      writer.writeTagWithContent(TAG_TRUNCATED, body.isTruncated());
    }

    if (body.hasData()) {
      final InputStream data = body.getData();
      // The stream is closed in finally even if writing throws, so the BodyPartContent's stream
      // cannot be read again after this call.
      try {
        writer.writeTagWithContent(TAG_DATA, data);
      } finally {
        IOUtils.closeQuietly(data);
      }
    }

    if (body.hasPreview()) {
      writer.writeTagWithContent(TAG_PREVIEW, body.getPreview());
    }

    writer.writeEndTag();
  }

  /**
   * Chooses the code by equality tests against ItemType. For example, Email gives 5 and Calendar
   * gives 11, while SMS and any unlisted type give -1, widened from byte to int. A null itemType
   * throws, because equals is called on it.
   */
  private int getTypeCode(final ItemType itemType) {
    if (itemType.equals(ItemType.Calendar)) {
      return TYPE_APPOINTMENT;
    } else if (itemType.equals(ItemType.Email)) {
      return TYPE_MESSAGE;
    } else if (itemType.equals(ItemType.Contacts)) {
      return TYPE_CONTACT;
    } else if (itemType.equals(ItemType.Tasks)) {
      return TYPE_TASK;
    } else if (itemType.equals(ItemType.SMS)) {
      return TYPE_UNKNOWN;
    } else if (itemType.equals(ItemType.Note)) {
      return TYPE_NOTE;
    }
    return TYPE_UNKNOWN;
  }
}
