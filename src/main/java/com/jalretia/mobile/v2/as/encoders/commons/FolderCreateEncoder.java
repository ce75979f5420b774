/*
 * Writes a folder-create response over three events. The start event writes the header and opens
 * the root element, the create event writes the status, and the end event closes the root element.
 * For this to be well formed, the start event must come first and the end event last.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.CollectionCreateEvent;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

public class FolderCreateEncoder extends EncoderAdapter {

  private static final int FOLDER_CREATE  = 1811;
  private static final int SERVER_ID      = 1800;
  private static final int KEY            = 1810;
  private static final int STATUS         = 1804;

	@Override
	public void encode(
	  AsWriter writer,
	  StartEvent startEvent
	) throws IOException
	{
	  writer.writeHeader();
    writer.writeTagWithContent(FOLDER_CREATE);
	}

  @Override
  public void encode(AsWriter writer, CollectionCreateEvent event) throws IOException
  {
    // The status is always written, but the key and server id follow only on Success, so a failed
    // create carries just its status code.
    writer.writeTagWithContent(STATUS, event.getStatus().getCode());
    if(event.getStatus().equals(CollectionsSyncStatus.Success)){
      writer.writeTagWithContent(KEY, event.getKey());
      writer.writeTagWithContent(SERVER_ID, event.getServerId());
    }
  }

  @Override
  public void encode(AsWriter writer, EndEvent startEvent) throws IOException
  {
    writer.writeEndTag();
  }

}
