/*
 * Writes a folder-update response over three events. The start event writes the header and opens
 * the root element, the update event writes the status, and the end event closes the root element.
 * For this to be well formed, the start event must come first and the end event last.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.CollectionUpdateResponseEvent;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

public class FolderUpdateEncoder extends EncoderAdapter {

  private static final int FOLDER_UPDATE = 1813;
  private static final int KEY = 1810;
  private static final int STATUS = 1804;

	@Override
	public void encode(
	  AsWriter writer,
	  StartEvent startEvent
	) throws IOException
	{
	  writer.writeHeader();
    writer.writeTagWithContent(FOLDER_UPDATE);
	}

  @Override
  public void encode(AsWriter writer, CollectionUpdateResponseEvent event) throws IOException
  {
    // The status is always written, but the key follows only on Success, so a failed update
    // carries just its status code.
    writer.writeTagWithContent(STATUS, event.getStatus().getCode());
    if(event.getStatus().equals(CollectionsSyncStatus.Success)){
      writer.writeTagWithContent(KEY, event.getKey());
    }
  }

  @Override
  public void encode(AsWriter writer, EndEvent startEvent) throws IOException
  {
    writer.writeEndTag();
  }

}
