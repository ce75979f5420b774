/*
 * Writes a calendar body as plain or HTML text, cutting it to the requested truncation size and
 * writing the truncated flag before the body text. Stream-based content is not supported and
 * throws.
 */
package com.jalretia.mobile.v2.as.encoders.eas25;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public class CalendarBodyContentEncoder25 implements BodyContentEncoder
{
  private static final int TAG_BODY = 1035;
  private static final int TAG_BODY_TRUNCATED = 1036;

  @Override
  public void encodePlainOrHtml(AsWriter writer, String data, String preview, BodyPreference bodyPreference) throws IOException {
    Optional<Integer> truncationParameter = bodyPreference.getTruncationSize();
    boolean truncated = false;
    // A positive size cuts only longer text, e.g. size 100 on 250 characters keeps the first 100
    // and sets truncated. Size 0 empties the body and always marks it truncated. An absent or
    // negative size leaves the text whole and unmarked.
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
  }

  protected void encodePreview(AsWriter writer, String plainText, BodyPreference bodyPreference) throws IOException {
  }

  @Override
  public void encodeContentProvider(AsWriter writer, ContentProvider contentProvider, String preview, BodyPreference bodyPreference) throws IOException {
    throw new UnsupportedOperationException();
  }
}
