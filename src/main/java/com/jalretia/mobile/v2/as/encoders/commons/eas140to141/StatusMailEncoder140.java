/*
 * Encodes the reply to a mail-sending command from a StatusMailEvent, while start and end events
 * write nothing. On success it answers with a bare HTTP 200 and a Content-Length of 0. On failure
 * it writes a header and a command element whose tag each subclass supplies through getCommandTag.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.mobile.v2.as.StatusCode;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.StatusMailEvent;

import java.io.IOException;

public abstract class StatusMailEncoder140 extends EncoderAdapter
{
  private static final int TAG_STATUS = 0x1512;
  private static final int INTERNAL_SERVER_ERROR = 110;

  @Override
  public void encode( AsWriter writer, StartEvent event ) throws IOException
  {
  }

  @Override
  public void encode( AsWriter writer, EndEvent event ) throws IOException
  {
  }

  @Override
  public void encode( AsWriter writer, StatusMailEvent startEvent ) throws IOException
  {
    if( startEvent.getErrorCode() != StatusCode.Success )
    {
      // Headers
      writer.writeHeader();

      writer.writeTagWithContent( getCommandTag() );
      // Only InternalServerError adds a status tag, with code 110; every other failure code leaves
      // the command element empty. Example: an InternalServerError in SmartReplyEncoder140 writes
      // tag 0x1507 holding status 110.
      switch( startEvent.getErrorCode() )
      {
        case InternalServerError:
          writer.writeTagWithContent( TAG_STATUS, INTERNAL_SERVER_ERROR );
          break;
      }
      writer.writeEndTag();

      writer.flush();
    }
    else
    {
      // No body follows on success, which is why the declared length is 0.
      writer.writeHttpStatusResponse( 200 );
      writer.writeHttpResponseHeader( "Content-Length", "0" );
    }
  }

  /**
   * Each subclass returns the outer tag used for its error responses.
   */
  public abstract int getCommandTag();
}
