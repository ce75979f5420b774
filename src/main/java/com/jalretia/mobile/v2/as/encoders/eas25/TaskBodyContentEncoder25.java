/*
 * Writes a task body as three tags in a fixed order: the full body length, a truncated flag, then
 * the body text cut to the requested truncation size. A MIME body preference ends in a
 * RuntimeException before anything is written. Preview encoding writes nothing. Content-provider
 * encoding always throws UnsupportedOperationException.
 */
package com.jalretia.mobile.v2.as.encoders.eas25;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceType;

import java.io.IOException;

public class TaskBodyContentEncoder25 implements BodyContentEncoder
{
  private static final int TAG_BODY           = 2309;
  private static final int TAG_BODY_SIZE      = 2310;
  private static final int TAG_BODY_TRUNCATED = 2311;

  @Override
  public void encodePlainOrHtml(
    AsWriter asWriter,
    String bodyAsStr,
    String bodyAsPreview,
    BodyPreference bodyPreference
  )
    throws IOException
  {
    if( bodyPreference.getType().equals( BodyPreferenceType.Mime ) )
    {
      throw new RuntimeException(  );
    }
    else
    {
      // The size written is the length before any truncation. For example, a 500-character body
      // with truncation size 200 writes size 500, truncated true and the first 200 characters.
      asWriter.writeTagWithContent( TAG_BODY_SIZE, bodyAsStr.length() );

      boolean truncated = false;
      Optional<Integer> truncationParameter = bodyPreference.getTruncationSize();
      // Only a positive limit cuts the text, and only when the body is longer than the limit. A
      // body of exactly the limit length is sent whole with truncated false.
      if( truncationParameter.hasValue() && truncationParameter.getValue() > 0 )
      {
        Integer maxBodySize = truncationParameter.getValue();
        if( bodyAsStr.length() > maxBodySize )
        {
          truncated = true;
          bodyAsStr = bodyAsStr.substring( 0, maxBodySize );
        }
      }
      else if( truncationParameter.hasValue() && truncationParameter.getValue() == 0 )
      {
        truncated = true;
        bodyAsStr = "";
      }

      asWriter.writeTagWithContent( TAG_BODY_TRUNCATED, truncated );
      asWriter.writeTagWithContent( TAG_BODY, bodyAsStr );
    }
  }

  protected void encodePreview(
    AsWriter writer,
    String plainTextContent,
    BodyPreference bodyPreference
  )
    throws IOException
  {
  }

  @Override
  public void encodeContentProvider(
    AsWriter asWriter,
    ContentProvider bodyContentProvider,
    String bodyAsPreview,
    BodyPreference bodyPreference
  )
    throws IOException
  {
    throw new UnsupportedOperationException();
  }
}
