/*
 * Writes ping responses. A ping start event writes the header and opens the ping container, and a
 * status event writes the status code and an optional folder list, then closes that container. The
 * generic start and end events write nothing here. A folder-hierarchy-changed event instead writes
 * a whole self-contained response: header, container, fixed status 7 and end tag.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.FolderHierarchyChangedEvent;
import com.jalretia.mobile.v2.as.events.PingStartEvent;
import com.jalretia.mobile.v2.as.events.PingStatusEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;

import java.io.IOException;

public class PingEncoder extends EncoderAdapter {
  private static final int TAG_PING         = 3333;
  private static final int TAG_HEARTBEAT    = 3336;
  private static final int TAG_MAX_FOLDERS  = 3341;
  private static final int TAG_FOLDERS      = 3337;
  private static final int TAG_FOLDER       = 3338;
  private static final int TAG_STATUS       = 3335;

  private static final int STATUS_FOLDER_HIERARCHY_REQUIRED = 7;

  /**
   * Writes nothing; the header and container come from the PingStartEvent overload instead.
   */
  @Override
  public void encode(AsWriter writer, StartEvent startEvent) throws IOException {

  }

  @Override
  public void encode(AsWriter writer, PingStartEvent startEvent) throws IOException {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_PING);
  }

  @Override
  public void encode(AsWriter writer, PingStatusEvent event) throws IOException {
    writer.writeTagWithContent(TAG_STATUS, event.getStatus().getErrorCode());
    // The folders container is written only when there is at least one folder id, and it is closed
    // before the ping container.
    if(!event.getFolderInfo().isEmpty()) {
      writer.writeTagWithContent(TAG_FOLDERS);
      for (String folderId : event.getFolderInfo()) {
        writer.writeTagWithContent(TAG_FOLDER, folderId);
      }
      writer.writeEndTag();
    }
    // Closes the ping container, so a status event has to follow the ping start event, and the
    // EndEvent overload adds nothing.
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException {

  }

  @Override
  public void encode(AsWriter writer, FolderHierarchyChangedEvent folderHierarchyChangedEvent) throws IOException {
    // Writes its own header and closes its own container, so it needs no start or status event
    // around it.
    writer.writeHeader();
    writer.writeTagWithContent(TAG_PING);
    writer.writeTagWithContent(TAG_STATUS, STATUS_FOLDER_HIERARCHY_REQUIRED);
    writer.writeEndTag();
  }
}
