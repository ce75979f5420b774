/*
 * Returns an attachment as a raw HTTP response rather than tagged output. The attachment handler
 * writes status 200, an octet-stream content type and a download disposition that names the file.
 * It then copies the content stream and flushes. The start and end handlers write nothing, so the
 * whole response comes from the attachment event.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas25to121;

import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.GetAttachmentEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Utils;

public
class GetAttachmentEncoder25 extends EncoderAdapter
{

  private static final String CONTENT_DISPOSITION = "Content-Disposition";
  private static final String CONTENT_TYPE = "Content-Type";
  private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
  private static final String ATTACHMENT_TYPE = "attachment; filename=";

  @Override
  public void encode(AsWriter writer, StartEvent startEvent) throws IOException
  {

  }

  @Override
  public void encode(AsWriter writer, GetAttachmentEvent event) throws IOException
  {
    writer.writeHttpStatusResponse( 200 );
    writer.writeHttpResponseHeader( CONTENT_TYPE, APPLICATION_OCTET_STREAM );
    // line breaks in the file name would split the header
    writer.writeHttpResponseHeader( CONTENT_DISPOSITION, ATTACHMENT_TYPE + String.valueOf( event.getFileName() ).replaceAll( "[\\r\\n]", "" ) );
    InputStream inputStream = event.getContentProvider().getContent();
    try
    {
      // If copying fails, the error is logged at debug level and status 500 is written after the
      // 200 and the headers already sent. The stream is closed either way, and the writer is still
      // flushed.
      writer.writeHttpResponseContent( inputStream );
    }
    catch ( Exception e )
    {
      ZELog.mobile.debug( "Unable to get attachment: " + Utils.exceptionToString( e ) );
      writer.writeHttpStatusResponse( 500 );
    }
    finally
    {
      IOUtils.closeQuietly( inputStream );
    }
    writer.flush();
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {

  }

}
