/*
 * Writes a folder-sync response over a fixed order of events. The start event writes the header
 * and opens the root element, the synced event writes the status and, on success, the key, the
 * changes event writes a changes block, and the end event closes the root. Tag numbers are public
 * so other code can refer to them. The changes block nests one opened and closed element per
 * collection, and it relies on each writeTagWithContent call with only a tag being matched by a
 * writeEndTag.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.CollectionsChangesEvent;
import com.jalretia.mobile.v2.as.events.CollectionsSyncedEvent;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.types.CollectionChange;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

public class FolderSyncEncoder extends EncoderAdapter
{

  public static final int FOLDER_SYNC             = 1814;
  public static final int KEY                     = 1810;
  public static final int STATUS                  = 1804;
  public static final int CHANGES                 = 1806;
  public static final int SERVER_ID               = 1800;
  public static final int PARENT_ID               = 1801;
  public static final int DISPLAY_NAME            = 1799;
  public static final int TYPE                    = 1802;
  public static final int ADD                     = 1807;
  public static final int UPDATE                  = 1809;
  public static final int DELETE                  = 1808;
  public static final int COUNT                   = 1815;

  /**
   * Takes no dependencies; the annotation lets the injector construct it.
   */
  @Inject
  public FolderSyncEncoder(
  )
  {
  }

	@Override
	public void encode(
	  AsWriter writer,
	  StartEvent startEvent
	) throws IOException
	{
	  writer.writeHeader();
    writer.writeTagWithContent(FOLDER_SYNC);
	}

  @Override
  public void encode(AsWriter writer, CollectionsSyncedEvent event) throws IOException
  {
    // On a status other than Success, only the status code is written, with no key.
    writer.writeTagWithContent(STATUS, event.getStatus().getCode());
    if(event.getStatus().equals(CollectionsSyncStatus.Success))
      writer.writeTagWithContent(KEY, event.getKey());
  }

  @Override
	public void encode(AsWriter writer, CollectionsChangesEvent collectionsChangesEvent) throws IOException {

		// Count is the sum of all three lists, so 2 added, 1 updated and 0 deleted gives 3. Empty
		// lists still produce a changes block with a count of 0.
		int count = collectionsChangesEvent.getAddedList().size() +
      collectionsChangesEvent.getUpdatedList().size() + collectionsChangesEvent.getDeletedList().size();

		writer.writeTagWithContent(CHANGES);
		{
			writer.writeTagWithContent(COUNT, count);

      // Updates are written first, then deletes, then adds, whatever order the count sums them in;
      // the order in the output is therefore fixed by these loops.
      for (CollectionChange collection : collectionsChangesEvent.getUpdatedList()) {
        writer.writeTagWithContent(UPDATE);
        {
          writer.writeTagWithContent(SERVER_ID, collection.getId());
          writer.writeTagWithContent(PARENT_ID, collection.getParentId());
          writer.writeTagWithContent(DISPLAY_NAME, collection.getName());
          writer.writeTagWithContent(TYPE, collection.getCollectionType().getCode());
        }
        writer.writeEndTag();
      }

      // A delete entry carries only the server id, unlike updates and adds, which also carry
      // parent, name and type code.
      for (CollectionChange collection : collectionsChangesEvent.getDeletedList()) {
        writer.writeTagWithContent(DELETE);
        {
          writer.writeTagWithContent(SERVER_ID, collection.getId());
        }
        writer.writeEndTag();
      }

      for (CollectionChange collection : collectionsChangesEvent.getAddedList()){
				writer.writeTagWithContent(ADD);
				{
				  writer.writeTagWithContent(SERVER_ID, collection.getId());
				  writer.writeTagWithContent(PARENT_ID, collection.getParentId());
          writer.writeTagWithContent(DISPLAY_NAME, collection.getName());
          writer.writeTagWithContent(TYPE, collection.getCollectionType().getCode());
				}
				writer.writeEndTag();
			}
		}
		// Closes the changes block opened before the count.
		writer.writeEndTag();
	}

  @Override
  public void encode(AsWriter writer, EndEvent startEvent) throws IOException
  {
    // Closes the root element opened by the start event.
    writer.writeEndTag();
  }
}
