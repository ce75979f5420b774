/*
 * Answers with an HTTP status only. The status-event handler writes an empty Content-Type header,
 * then 200 when the error code is Success and 500 for any other code. The start and end handlers
 * write nothing.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas25to121;

import com.jalretia.mobile.v2.as.StatusCode;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.StatusMailEvent;

import java.io.IOException;

public
class StatusMailEncoder25 extends EncoderAdapter
{

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException
  {

  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException
  {

  }

  @Override
  public void encode(AsWriter writer, StatusMailEvent startEvent) throws IOException
  {
    // Both branches write the header before the status, so the two branches differ only in the
    // status code.
    if ( startEvent.getErrorCode() != StatusCode.Success ) {
      writer.writeHttpResponseHeader("Content-Type", "");
      writer.writeHttpStatusResponse(500);
    }else {
      writer.writeHttpResponseHeader("Content-Type", "");
      writer.writeHttpStatusResponse(200);
    }
  }

}
