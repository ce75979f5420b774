/*
 * Writes a note's fields to an AsWriter in a fixed order: subject, message class, last-modified
 * date, categories, then body. Each field is written only when present, so a note with none of
 * them produces no tags. It is a singleton with no fields and keeps no state between calls.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.NoteApplicationDataEncoder;
import com.jalretia.mobile.v2.as.events.data.NoteEventData;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;

@Singleton
public class NoteApplicationDataEncoder140 implements NoteApplicationDataEncoder
{
  private static final int TAG_SUBJECT            = 0x1705;
  private static final int TAG_MESSAGE_CLASS      = 0x1706;
  private static final int TAG_LAST_MODIFIED_DATE = 0x1707;
  private static final int TAG_CATEGORIES         = 0x1708;
  private static final int TAG_CATEGORY           = 0x1709;
  private static final int TAG_BODY               = 0x110A;
  private static final int TAG_BODY_TYPE          = 0x1106;
  private static final int TAG_BODY_DATA          = 0x110B;

  @Override
  public void encode( AsWriter writer, NoteEventData noteEventData ) throws IOException
  {
    if( noteEventData.getSubject().hasValue() )
    {
      writer.writeTagWithContent( TAG_SUBJECT, noteEventData.getSubject().getValue() );
    }
    if( noteEventData.getMessageClass().hasValue() )
    {
      writer.writeTagWithContent( TAG_MESSAGE_CLASS, noteEventData.getMessageClass().getValue() );
    }
    if( noteEventData.getLastModifiedDate().hasValue() )
    {
      // The Date is turned into epoch milliseconds and formatted by UTCDateFormatter before
      // writing.
      writer.writeTagWithContent( TAG_LAST_MODIFIED_DATE, new UTCDateFormatter( noteEventData.getLastModifiedDate().getValue().getTime(), true ).formatUTCDate() );
    }
    if( noteEventData.hasCategories() )
    {
      // Written only when hasCategories is true; each entry becomes one category tag, and
      // writeEndTag closes the container.
      writer.writeTagWithContent( TAG_CATEGORIES );
      for( String category : noteEventData.getCategories() )
      {
        writer.writeTagWithContent( TAG_CATEGORY, category );
      }
      writer.writeEndTag();
    }
    if( noteEventData.getBody().hasValue() )
    {
      // The body container appears only when a body exists; inside it the type tag is optional and
      // comes before the data tag, which is always written.
      writer.writeTagWithContent( TAG_BODY );
      if( noteEventData.getBodyType().hasValue() )
      {
        // Writes the number from getType, not the enum value.
        writer.writeTagWithContent( TAG_BODY_TYPE, noteEventData.getBodyType().getValue().getType() );
      }
      writer.writeTagWithContent( TAG_BODY_DATA, noteEventData.getBody().getValue() );
      writer.writeEndTag();
    }
  }

  @Override
  public String toString()
  {
    // Returns only the simple class name, since there are no collaborators to list.
    return getClass().getSimpleName();
  }
}
