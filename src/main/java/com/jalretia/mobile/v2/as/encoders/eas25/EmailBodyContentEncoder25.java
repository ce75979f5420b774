/*
 * Encodes an email body in two forms. Text bodies go through encodePlainOrHtml, which writes the
 * size, a truncated flag and possibly shortened text. MIME bodies go through
 * encodeContentProvider, which streams the content with an optional length limit. Each entry point
 * accepts only its own preference type and throws a RuntimeException for the other.
 */
package com.jalretia.mobile.v2.as.encoders.eas25;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceType;
import com.jalretia.mobile.v2.engine.utils.TruncatedInputStream;

import java.io.IOException;
import java.io.InputStream;

public class EmailBodyContentEncoder25 implements BodyContentEncoder
{
  private static final int TAG_BODY = 524;
  private static final int TAG_BODY_SIZE = 525;
  private static final int TAG_BODY_TRUNCATED = 526;
  private static final int TAG_MIME_DATA = 566;
  private static final int TAG_MIME_TRUNCATED = 567;
  private static final int TAG_MIME_SIZE = 568;

  @Override
  public void encodePlainOrHtml(AsWriter writer, String data, String preview, BodyPreference bodyPreference) throws IOException {
    if (!bodyPreference.getType().equals(BodyPreferenceType.Mime)) {
      // The size is the full length before truncation, e.g. 1000 characters with a limit of 200
      // still reports 1000 here while only 200 are sent.
      writer.writeTagWithContent(TAG_BODY_SIZE, data.length());
      Optional<Integer> truncationParameter = bodyPreference.getTruncationSize();
      boolean truncated = false;
      // Same rule as the calendar body: a positive limit cuts longer text, zero sends an empty
      // body marked truncated, and an absent or negative limit sends the text untouched.
      if (truncationParameter.hasValue() && truncationParameter.getValue() > 0) {
        int size = truncationParameter.getValue();
        if (data.length() > size) {
          data = data.substring(0, size);
          truncated = true;
        }
      } else if (truncationParameter.hasValue() && truncationParameter.getValue() == 0) {
        truncated = true;
        data = "";
      }
      writer.writeTagWithContent(TAG_BODY_TRUNCATED, truncated);
      writer.writeTagWithContent(TAG_BODY, data);
    } else {
      throw new RuntimeException();
    }
  }

  protected void encodePreview(AsWriter writer, String plainText, BodyPreference bodyPreference) throws IOException {
  }

  @Override
  public void encodeContentProvider(AsWriter writer, ContentProvider body, String preview, BodyPreference bodyPreference) throws IOException {
    if (bodyPreference.getType().equals(BodyPreferenceType.Mime)) {
      // The size is written before the truncated flag and the data, so the client sees the full
      // size even when the data is cut.
      writer.writeTagWithContent(TAG_MIME_SIZE, body.getContentSize());
      Optional<Integer> truncationParameter = bodyPreference.getTruncationSize();
      encodeMimeContentProvider(writer, truncationParameter, body);
    } else {
      throw new RuntimeException();
    }
  }

  private void encodeMimeContentProvider(AsWriter writer, Optional<Integer> truncationParameter, ContentProvider contentProvider) throws IOException {
    // The stream is obtained once and closed in the finally block, so it is released even if
    // writing fails.
    InputStream contentStream = contentProvider.getContent();
    try {
      if (truncationParameter.hasValue() && truncationParameter.getValue() > 0) {
        int truncateSize = truncationParameter.getValue();
        InputStream truncatedInputStream = new TruncatedInputStream(contentStream, truncateSize);
        // Truncation is judged from the reported content size, not from the bytes actually read.
        // With no positive limit, no flag is written, no wrapper is used, and the whole stream is
        // sent.
        writer.writeTagWithContent(TAG_MIME_TRUNCATED, contentProvider.getContentSize() > truncateSize);
        writer.writeTagWithContentAsString(TAG_MIME_DATA, truncatedInputStream);
      } else {
        writer.writeTagWithContentAsString(TAG_MIME_DATA, contentStream);
      }
    } finally {
      contentStream.close();
    }
  }
}
