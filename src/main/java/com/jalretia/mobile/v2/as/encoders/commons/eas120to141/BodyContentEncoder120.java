/*
 * Writes a body element with its type, estimated size, optional truncation flag and data through
 * AsWriter. encodePlainOrHtml accepts only non-MIME preferences and encodeContentProvider only the
 * MIME one. Each throws a RuntimeException for the other case, so the caller must choose the
 * method by preference type. encodePreview is an empty protected hook, called inside the open body
 * element.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceType;

import java.io.IOException;
import java.io.InputStream;

public class BodyContentEncoder120 implements BodyContentEncoder
{
  private static final int TAG_BODY               = 4362;
  private static final int TAG_DATA               = 4363;
  private static final int TAG_ESTIMATED_DATA_SIZE = 4364;
  private static final int TAG_TRUNCATED          = 4365;
  private static final int TAG_TYPE               = 4358;
  private static final int TAG_TRUNCATION_SIZE    = 4359;
  private static final int TAG_ALL_OR_NONE        = 4360;
  private static final int TAG_PREVIEW            = 4376;

  @Override
  public void encodePlainOrHtml(
      final AsWriter writer, String payload, String plainText, final BodyPreference bodyPreference
  )
      throws IOException
  {
    if(!bodyPreference.getType().equals(BodyPreferenceType.Mime))
    {
      writer.writeTagWithContent(TAG_BODY);
      {
        writer.writeTagWithContent(TAG_TYPE, bodyPreference.getType().toCode());
        // The estimated size is the length of the untruncated payload in chars, written before any
        // truncation is applied.
        writer.writeTagWithContent(TAG_ESTIMATED_DATA_SIZE, payload.length());
        Optional<Integer> truncationParameter = bodyPreference.getTruncationSize();
        /*
          Truncate plain-text data only if such parameter is present AND the parameter value is more than ZERO.
          If the value is ZERO, the body data will be void in the response.
        */
        boolean truncated = false;
        // A positive limit cuts the payload. With limit 5 and payload "HelloWorld", the payload
        // becomes "Hello" and truncated is true. With a 3-char payload it stays unchanged and
        // truncated stays false.
        if (truncationParameter.hasValue() && truncationParameter.getValue() > 0)
        {
          int size = truncationParameter.getValue();
          if (payload.length() > size) {
              payload = payload.substring(0, size);
            truncated = true;
          }
        }
        else
        {
          // A limit of zero empties the payload and marks it truncated, so no data element is
          // written below. A missing or negative limit leaves the payload whole.
          if(truncationParameter.hasValue() && truncationParameter.getValue() == 0)
          {
            truncated = true;
            payload = "";
          }
          else
          {
            truncated = false;
          }
        }
        writer.writeTagWithContent(TAG_TRUNCATED, truncated);
        // An empty payload, from a zero limit or an empty input, skips both the data element and
        // the preview.
        if(payload.length()>0)
        {
          writer.writeTagWithContent(TAG_DATA, payload);
          if (bodyPreference.getPreview().hasValue())
          {
            encodePreview(writer, plainText, bodyPreference);
          }
        }
      }
      writer.writeEndTag();
    }
    else
    {
      throw new RuntimeException();
    }

  }

  /**
   * Does nothing here. Being protected, a subclass can add preview output while the body element
   * is still open.
   */
  protected void encodePreview(final AsWriter writer, String plainText, final BodyPreference bodyPreference)
      throws IOException
  {

  }

  @Override
  public void encodeContentProvider(
      final AsWriter writer, final ContentProvider body,
      final String plainText,
      final BodyPreference bodyPreference
  )
      throws IOException
  {
    if(bodyPreference.getType().equals(BodyPreferenceType.Mime))
    {
      writer.writeTagWithContent(TAG_BODY);
      {
        writer.writeTagWithContent(TAG_TYPE, bodyPreference.getType().toCode());
        // The size comes from the provider, not from counting the streamed bytes.
        writer.writeTagWithContent(TAG_ESTIMATED_DATA_SIZE, body.getContentSize());
        Optional<Integer> truncationParameter = bodyPreference.getTruncationSize();
        encodeMimeContentProvider(writer, truncationParameter, body);
        // Unlike the plain path, the preview here is written whether or not the data was empty.
        if (bodyPreference.getPreview().hasValue())
        {
          encodePreview(writer, plainText, bodyPreference);
        }
      }
      writer.writeEndTag();
    }
    else
    {
      throw new RuntimeException();
    }
  }

  private void encodeMimeContentProvider(
      final AsWriter writer, final Optional<Integer> truncationParameter,
      final ContentProvider contentProvider
  )
      throws IOException
  {
    /**
     * The truncation parameter is ignored: the whole mime content is written.
     */
    InputStream contentStream = contentProvider.getContent();
    // The content stream is closed even if writing it fails.
    try
    {
      writer.writeTagWithContentAsString(TAG_DATA, contentStream);
    }
    finally
    {
      contentStream.close();
    }
  }
}
