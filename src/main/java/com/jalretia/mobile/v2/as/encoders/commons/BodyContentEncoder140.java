/*
 * Extends BodyContentEncoder120 by overriding its preview step, so a body also carries a preview
 * element when the client asks for one.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.BodyContentEncoder120;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public class BodyContentEncoder140 extends BodyContentEncoder120
{
  private static final int TAG_BODY = 0x1100 + 10;
  private static final int TAG_DATA = 0x1100 + 11;
  private static final int TAG_ESTIMATED_DATA_SIZE = 0x1100 + 12;
  private static final int TAG_TRUNCATED = 0x1100 + 13;

  private static final int TAG_TYPE = 0x1100 + 6;
  private static final int TAG_TRUNCATION_SIZE = 0x1100 + 7;
  private static final int TAG_ALL_OR_NONE = 0x1100 + 8;

  private final static int TAG_PREVIEW = 0x1100 + 24;

  @Override
  protected void encodePreview(AsWriter asWriter, String body, BodyPreference preference) throws IOException
  {
    if (preference.getPreview().hasValue())
    {
      // The preview keeps at most the requested number of characters: a 500-character body with a
      // preview of 255 yields its first 255, and an empty body writes no preview.
      int previewSize = Math.min(body.length(), preference.getPreview().getValue());
      if (body.length() > 0)
      {
        asWriter.writeTagWithContent(TAG_PREVIEW, body.substring(0, previewSize));
      }
    }
  }
}
