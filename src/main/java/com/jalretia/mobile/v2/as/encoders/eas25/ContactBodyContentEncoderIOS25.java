/*
 * Writes a contact body as text, like the other contact body encoder, except that empty text is
 * still written as an empty body element. A MIME preference or stream-based content throws.
 */
package com.jalretia.mobile.v2.as.encoders.eas25;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceType;

import java.io.IOException;

public class ContactBodyContentEncoderIOS25 implements BodyContentEncoder
{
  private static final int TAG_BODY = 265;

  @Override
  public void encodePlainOrHtml(AsWriter writer, String data, String preview, BodyPreference bodyPreference) throws IOException {
    if (!bodyPreference.getType().equals(BodyPreferenceType.Mime)) {
      // No length check comes before this write, so an empty string still produces an element, and
      // no truncation size is applied.
      writer.writeTagWithContent(TAG_BODY, data);
    } else {
      throw new RuntimeException();
    }
  }

  protected void encodePreview(AsWriter writer, String plainText, BodyPreference bodyPreference) throws IOException {
  }

  @Override
  public void encodeContentProvider(AsWriter writer, ContentProvider body, String preview, BodyPreference bodyPreference) throws IOException {
    throw new UnsupportedOperationException();
  }
}
