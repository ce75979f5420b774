/*
 * Writes a folder-delete response over three events. The start event writes the header and opens
 * the root element, the delete event writes the status, and the end event closes the root element.
 * For this to be well formed, the start event must come first and the end event last.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.CollectionDeleteEvent;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

public class FolderDeleteEncoder extends EncoderAdapter {

  private static final int FOLDER_DELETE = 1812;
  private static final int SYNC_KEY = 1810;
  private static final int STATUS = 1804;

	@Override
	public void encode(
	  AsWriter writer,
	  StartEvent startEvent
	) throws IOException
	{
	  writer.writeHeader();
    writer.writeTagWithContent(FOLDER_DELETE);
	}

  @Override
  public void encode(AsWriter writer, CollectionDeleteEvent event) throws IOException
  {
    // The status is always written, but the sync key follows only on Success, so a failed delete
    // carries just its status code.
    writer.writeTagWithContent(STATUS, event.getStatus().getCode());
    if(event.getStatus().equals(CollectionsSyncStatus.Success)){
      writer.writeTagWithContent(SYNC_KEY, event.getSyncKey());
    }
  }

  @Override
  public void encode(AsWriter writer, EndEvent startEvent) throws IOException
  {
    writer.writeEndTag();
  }
}
