/*
 * Builds an item-operations response as a stream of event callbacks. StartEvent writes the header
 * and opens the root. The first response-type event (empty folder, move, mail fetch or attachment
 * fetch) lazily writes a Success status and opens the response container, tracked by mLastTag.
 * EndEvent closes that container if it was opened, then the root. CollectionOptionsEvent replaces
 * the body preference used by later mail fetches, so it must arrive before them.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.google.inject.Inject;
import com.jalretia.lib.ZxPair;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.encoders.commons.EmailApplicationDataEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.ItemOperationsMoveResponseEncoder;
import com.jalretia.mobile.v2.as.events.CollectionOptionsEvent;
import com.jalretia.mobile.v2.as.events.EmailFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.ItemOperationMailAttachmentFetchResponse;
import com.jalretia.mobile.v2.as.events.ItemOperationMailFetchResponse;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.data.ItemOperationFetchEventData;
import com.jalretia.mobile.v2.as.events.data.ItemOperationsMoveResponseEventData;
import com.jalretia.mobile.v2.as.events.types.ItemOperationsResponseStatus;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.as.events.utils.EmptyFolderContentsResponse;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceType;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class ItemOperationsEncoder120 extends EncoderAdapter
{

  protected static final int TAG_ITEMOPERATIONS       = 5125;
  protected static final int TAG_RESPONSE             = 5134;
  protected static final int TAG_EMPTYFOLDER          = 5138;
  protected static final int TAG_COLLECTIONID         = 18;
  protected static final int TAG_FETCH                = 5126;
  protected static final int TAG_LINKID               = 4869;
  protected static final int TAG_FILEREFERENCE        = 4369;
  protected static final int TAG_LONGID               = 3864;
  protected static final int TAG_SERVERID             = 13;
  protected static final int TAG_CLASS                = 16;
  protected static final int TAG_STATUS               = 5133;
  protected static final int TAG_PROPERTIES           = 5131;
  protected static final int TAG_RANGE                = 5129;
  protected static final int TAG_DATA                 = 5132;
  protected static final int TAG_PART_NUM             = 5137;
  protected static final int TAG_VERSION              = 5135;
  protected static final int TAG_TOTAL                = 5130;
  private final EmailApplicationDataEncoder mEmailApplicationDataEncoder;
  private final ItemOperationsMoveResponseEncoder mItemOperationsMoveResponseEncoder;
  /**
   * Stays Root until the first response is written. It is never set back to Root, so an instance
   * carries this state from one response stream to the next.
   */
  private LastTag                           mLastTag;
  /**
   * Body preference handed to the email encoder for mail fetches.
   */
  private BodyPreference                    mBodyPreference;

  @Inject
  public ItemOperationsEncoder120(
      EmailApplicationDataEncoder emailApplicationDataEncoder, ItemOperationsMoveResponseEncoder itemOperationsMoveResponseEncoder
  )
  {
    mEmailApplicationDataEncoder = emailApplicationDataEncoder;
    mItemOperationsMoveResponseEncoder = itemOperationsMoveResponseEncoder;
    // Default MIME preference with no truncation, preview or other options, used when no
    // collection options were received.
    mBodyPreference = new BodyPreference(
        BodyPreferenceType.Mime,
        new Optional<>(),
        new Optional<>(),
        new Optional<>()
    );
    mLastTag = LastTag.Root;
  }

  enum LastTag
  {
    Root,
    Responses
  }

  /**
   * Runs the lazy opening once. The first fetch writes a Success status and opens the response
   * container; later calls see Responses and write nothing.
   */
  private void assertResponses(AsWriter writer)
    throws IOException
  {
    if(!mLastTag.equals(LastTag.Responses))
    {
      mLastTag = LastTag.Responses;
      // The status goes directly under the root, before the response container is opened.
      encodeStatus(writer, ItemOperationsResponseStatus.Success);
      writer.writeTagWithContent(TAG_RESPONSE);
    }
  }

  @Override
  public void encode(
      AsWriter writer, CollectionOptionsEvent collectionOptionsEvent
  )
  {
    // Writes nothing; only stores the preference for subsequent fetches.
    mBodyPreference = collectionOptionsEvent.getBodyPreference();
  }

  public void encodeStatus(AsWriter writer, ItemOperationsResponseStatus status) throws IOException
  {
    writer.writeTagWithContent(TAG_STATUS, status.getCode());
  }

  @Override
  public void encode(AsWriter writer, StartEvent startEvent) throws IOException
  {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_ITEMOPERATIONS);
  }

  @Override
  public void encode(AsWriter writer, EmptyFolderContentsResponse event) throws IOException
  {
    assertResponses(writer);
    // The empty-folder element carries its own status and collection id, separate from the overall
    // Success status.
    writer.writeTagWithContent(TAG_EMPTYFOLDER);
    encodeStatus(writer, event.getStatus());
    writer.writeTagWithContent(TAG_COLLECTIONID, event.getCollectionId());
    writer.writeEndTag();
  }

  public void encode(AsWriter writer, final ItemOperationsMoveResponseEventData event) throws IOException
  {
    assertResponses(writer);
    // The response container is opened before delegating, so the move result is written inside it.
    mItemOperationsMoveResponseEncoder.encode(writer, event);
  }

  @Override
  public void encode(AsWriter writer, EndEvent events) throws IOException
  {
    // If no response event arrived, only the root is closed and the output holds no status at all.
    if(mLastTag.equals(LastTag.Responses))
    {
      writer.writeEndTag();
    }
    writer.writeEndTag();
  }

  @Override
  public void encode(
      AsWriter writer,
      ItemOperationMailFetchResponse itemOperationMailFetchResponse
  )
      throws IOException
  {
    assertResponses(writer);
    writer.writeTagWithContent(TAG_FETCH);
    encodeFetchInfo(writer, itemOperationMailFetchResponse.getItemOperationFetchInfo());
    encodeProperties(writer, itemOperationMailFetchResponse.getItemOperationFetchInfo());
    // The email data is written inside the properties element that encodeProperties left open.
    mEmailApplicationDataEncoder.encode(
        writer,
        itemOperationMailFetchResponse.getEmailEventData(),
        mBodyPreference
    );
    // The first end tag closes the properties element and the second closes the fetch element.
    writer.writeEndTag();
    writer.writeEndTag();
  }

  @Override
  public void encode(
      AsWriter writer,
      ItemOperationMailAttachmentFetchResponse itemOperationMailAttachmentFetchResponse
  )
      throws IOException
  {
    assertResponses(writer);
    writer.writeTagWithContent(TAG_FETCH);
    encodeFetchInfo(writer, itemOperationMailAttachmentFetchResponse.getItemOperationFetchInfo());
    encodeProperties(writer, itemOperationMailAttachmentFetchResponse.getItemOperationFetchInfo());
    writer.writeEndTag();
    writer.writeEndTag();
  }

  /**
   * Mail fetch responses of this event type produce no output in this encoder.
   */
  @Override
  public void encode(AsWriter writer, EmailFetchResponseEvent ignore) throws IOException
  {
  }

  /**
   * Opens a properties element but does not close it, so each caller must close both properties
   * and fetch after adding any further content.
   */
  private void encodeProperties(AsWriter writer, ItemOperationFetchEventData properties)
    throws IOException
  {
      writer.writeTagWithContent(TAG_PROPERTIES);
      {
          if (properties.getRange().hasValue()) {
              ZxPair<Integer, Integer> range = properties.getRange().getValue();
              // The range is written as "first-second"; for example, the pair (0, 99) becomes
              // "0-99".
              writer.writeTagWithContent(TAG_RANGE, "" + range.first() + "-" + range.second());
          }
          encodeFetchData(writer, properties);
          if (properties.getVersion().hasValue()) {
              // The version date is written through UTCDateFormatter using its epoch-millisecond
              // time.
              writer.writeTagWithContent(TAG_VERSION, new UTCDateFormatter(properties.getVersion().getValue().getTime(), false).formatUTCDate());
          }
          if (properties.getTotal().hasValue()) {
              writer.writeTagWithContent(TAG_TOTAL, properties.getTotal().getValue());
          }
      }
  }

  /**
   * Protected so a subclass can change how fetched data is written. The base version streams it as
   * Base64 and closes the stream quietly, even when writing fails.
   */
  protected void encodeFetchData(AsWriter writer, ItemOperationFetchEventData properties)
    throws IOException
  {
    if(properties.getData().hasValue())
    {
      ContentProvider attach = properties.getData().getValue();
      InputStream content = attach.getContent();
      try
      {
        writer.writeTagWithContentAsBase64String(TAG_DATA, content);
      }
      finally
      {
        IOUtils.closeQuietly(content);
      }
    }
  }

  private void encodeFetchInfo(AsWriter writer, ItemOperationFetchEventData event)
    throws IOException
  {
    // The status always comes first, then each identifier in a fixed order, written only when
    // present.
    encodeStatus(writer, event.getStatus());
    if (event.getCollectionId().hasValue())
    {
      writer.writeTagWithContent(TAG_COLLECTIONID, event.getCollectionId().getValue());
    }
    if (event.getServerId().hasValue())
    {
      writer.writeTagWithContent(TAG_SERVERID, event.getServerId().getValue());
    }
    if (event.getLongId().hasValue())
    {
      writer.writeTagWithContent(TAG_LONGID, event.getLongId().getValue());
    }
    if (event.getType().hasValue())
    {
      // The class is written as the enum constant's name.
      writer.writeTagWithContent(TAG_CLASS, event.getType().getValue().name());
    }
    if (event.getLinkId().hasValue())
    {
      writer.writeTagWithContent(TAG_LINKID, event.getLinkId().getValue());
    }
    if (event.getFileReference().hasValue())
    {
      writer.writeTagWithContent(TAG_FILEREFERENCE, event.getFileReference().getValue());
    }
  }
}
