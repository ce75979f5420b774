/*
 * Serializes each protocol event handed to the encoder as JSON and writes it as one packet on the
 * link stream given at construction. Most overloads pass the event straight to sendEvent. The
 * overloads for email, mail fetch and attachment events first swap the event's content provider
 * for an in-memory copy made by convertContentProvider, and then send. Serialization uses one
 * class-wide writer built in the static block with default typing enabled. Copy failures surface
 * as IOException, while framing or serialization failures surface as RuntimeException.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.AddNewCalendarEvent;
import com.jalretia.mobile.v2.as.events.AddNewContactEvent;
import com.jalretia.mobile.v2.as.events.AddNewEmailEvent;
import com.jalretia.mobile.v2.as.events.AddNewNoteEvent;
import com.jalretia.mobile.v2.as.events.AddNewTaskEvent;
import com.jalretia.mobile.v2.as.events.AddResponseEvent;
import com.jalretia.mobile.v2.as.events.CalendarFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.ChangeCalendarEvent;
import com.jalretia.mobile.v2.as.events.ChangeContactEvent;
import com.jalretia.mobile.v2.as.events.ChangeEmailEvent;
import com.jalretia.mobile.v2.as.events.ChangeNoteEvent;
import com.jalretia.mobile.v2.as.events.ChangeResponseEvent;
import com.jalretia.mobile.v2.as.events.ChangeTaskEvent;
import com.jalretia.mobile.v2.as.events.CloseSearchResponseEvent;
import com.jalretia.mobile.v2.as.events.CollectionCreateEvent;
import com.jalretia.mobile.v2.as.events.CollectionDeleteEvent;
import com.jalretia.mobile.v2.as.events.CollectionEstimateEvent;
import com.jalretia.mobile.v2.as.events.CollectionOptionsEvent;
import com.jalretia.mobile.v2.as.events.CollectionSyncEvent;
import com.jalretia.mobile.v2.as.events.CollectionUpdateResponseEvent;
import com.jalretia.mobile.v2.as.events.CollectionsChangesEvent;
import com.jalretia.mobile.v2.as.events.CollectionsSyncedEvent;
import com.jalretia.mobile.v2.as.events.ContactFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.DeleteEvent;
import com.jalretia.mobile.v2.as.events.DeleteResponseEvent;
import com.jalretia.mobile.v2.as.events.EmailFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.Event;
import com.jalretia.mobile.v2.as.events.FolderHierarchyChangedEvent;
import com.jalretia.mobile.v2.as.events.GetAttachmentEvent;
import com.jalretia.mobile.v2.as.events.GlobalSyncStatusEvent;
import com.jalretia.mobile.v2.as.events.InvalidSyncKeyEvent;
import com.jalretia.mobile.v2.as.events.ItemMovedEvent;
import com.jalretia.mobile.v2.as.events.ItemOperationMailAttachmentFetchResponse;
import com.jalretia.mobile.v2.as.events.ItemOperationMailFetchResponse;
import com.jalretia.mobile.v2.as.events.ItemOperationsFetchResponseEvents;
import com.jalretia.mobile.v2.as.events.ItemOperationsResponseEvent;
import com.jalretia.mobile.v2.as.events.MoreAvailableEvent;
import com.jalretia.mobile.v2.as.events.NoteFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.OofEvent;
import com.jalretia.mobile.v2.as.events.PingStartEvent;
import com.jalretia.mobile.v2.as.events.PingStatusEvent;
import com.jalretia.mobile.v2.as.events.ProvisionStatusResponseEvent;
import com.jalretia.mobile.v2.as.events.RequestRemoteWipeEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsAvailabilityEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsCertificatesEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsPictureEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsRecipientEvent;
import com.jalretia.mobile.v2.as.events.ResolveRecipientsResponseEvent;
import com.jalretia.mobile.v2.as.events.ResultMeetingResponseEvent;
import com.jalretia.mobile.v2.as.events.RightManagementInformationEvent;
import com.jalretia.mobile.v2.as.events.RightManagementLicenseEvent;
import com.jalretia.mobile.v2.as.events.RightManagementTemplateEvent;
import com.jalretia.mobile.v2.as.events.RightManagementTemplatesEvent;
import com.jalretia.mobile.v2.as.events.SearchCloseStoreEvent;
import com.jalretia.mobile.v2.as.events.SearchGalPropertyEvent;
import com.jalretia.mobile.v2.as.events.SearchPropertiesEvent;
import com.jalretia.mobile.v2.as.events.SearchResponseEvent;
import com.jalretia.mobile.v2.as.events.SearchStoreResultEvent;
import com.jalretia.mobile.v2.as.events.SendPoliciesEvent;
import com.jalretia.mobile.v2.as.events.SettingsDeviceInformationEvent;
import com.jalretia.mobile.v2.as.events.SettingsDevicePasswordEvent;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;
import com.jalretia.mobile.v2.as.events.SoftDeleteEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.StatusMailEvent;
import com.jalretia.mobile.v2.as.events.SyncInvalidWaitOrHeartbeatEvent;
import com.jalretia.mobile.v2.as.events.SyncLimitEvent;
import com.jalretia.mobile.v2.as.events.SyncRemoteWindowSizeCounterEvent;
import com.jalretia.mobile.v2.as.events.TaskFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.WipeDeviceRequestEvent;
import com.jalretia.mobile.v2.as.events.WipeDeviceResponseEvent;
import com.jalretia.mobile.v2.as.events.WriteSearchPropertiesEvent;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.as.events.utils.EmptyFolderContentsResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class RemoteEventEncoder implements Encoder {
  /**
   * Link stream that receives every packet this instance writes. It is set once in the constructor
   * and used by every call on this instance.
   */
  private final ZELinkStream mStream;
  /**
   * Shared by all instances and assigned in the static block at the end of the class. That block
   * runs when the class is initialized, before any constructor, so the writer is set whenever
   * sendEvent runs.
   */
  private static final ObjectWriter sJsonWriter;

  public RemoteEventEncoder(ZELinkStream stream) {
    mStream = stream;
  }

  /**
   * Frames one event as one packet: the whole JSON text goes out as the packet header, then the
   * packet is ended. An encode call that returns normally has therefore written both parts, in
   * that order.
   */
  private void sendEvent(Event event) {
    try {
      // withRootName returns a new writer on each call and leaves the shared one untouched. The
      // result wraps the event's properties under the key "event", as in {"event":{...}}. The JSON
      // is built in full before anything is written, so a serialization failure leaves the stream
      // unchanged.
      String json = sJsonWriter.withRootName("event").writeValueAsString(event);
      // The header must be written before writeEndOfPacket, because ending the packet first would
      // send a packet without this event's JSON.
      mStream.writeHeader(json);
      mStream.writeEndOfPacket();
    } catch (InvalidPacketError invalidPacketError) {
      throw new RuntimeException(invalidPacketError);
    } catch(JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  // Reads the whole content into memory so it can be serialized with the event
  private ContentProvider convertContentProvider(ContentProvider contentProvider) throws IOException {
    // getContentSize only sets the starting capacity of the buffer, which grows if the stream
    // yields more bytes than reported. A negative value after the cast to int makes the
    // ByteArrayOutputStream constructor throw IllegalArgumentException before the content is
    // opened.
    ByteArrayOutputStream out = new ByteArrayOutputStream((int) contentProvider.getContentSize());

    // Each call to convertContentProvider opens and consumes this stream. Afterwards the original
    // provider's stream is closed and has been read to its end.
    InputStream content = contentProvider.getContent();

    try {
      IOUtils.copy(content, out);
    } finally {
      IOUtils.closeQuietly(content);
    }

    // The returned provider is built from a fresh array holding every byte read. An empty stream
    // yields a zero-length array rather than an error.
    return new SimpleContentProvider(out.toByteArray());
  }

  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, CollectionsSyncedEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, CollectionsChangesEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, CollectionEstimateEvent event) {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, EmailFetchResponseEvent event) throws IOException {
    // Email data is optional for fetch responses. Only when hasValue is true is the content read
    // and buffered; otherwise the event is sent as is, without touching any stream.
    if (event.getEmailEventData().hasValue()) {
      // The buffered provider replaces the original inside the caller's event object. The event
      // keeps the in-memory copy after encoding, and its old stream is closed.
      event.getEmailEventData().getValue().setContentProvider(convertContentProvider(event.getEmailEventData().getValue().getContentProvider()));
    }
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, CollectionUpdateResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, CollectionDeleteEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, CollectionCreateEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SyncLimitEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, AddNewCalendarEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, AddNewTaskEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, AddNewNoteEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, AddNewEmailEvent event) throws IOException {
    // Unlike the fetch response, this overload reads the email data without a presence check. The
    // event must carry email data with a content provider, since both are dereferenced before
    // sending.
    event.getEmailEventData().setContentProvider(convertContentProvider(event.getEmailEventData().getContentProvider()));
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ChangeCalendarEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ChangeTaskEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ChangeNoteEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ChangeResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SoftDeleteEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, NoteFetchResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, TaskFetchResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, CalendarFetchResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, DeleteResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, AddResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ChangeEmailEvent event) throws IOException {
    // Same buffering as for new emails, done before sendEvent so the serialized event holds the
    // copied content. If the copy fails, the IOException propagates and nothing is written to the
    // link stream.
    event.getEmailEventData().setContentProvider(convertContentProvider(event.getEmailEventData().getContentProvider()));
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ResultMeetingResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SearchResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SearchGalPropertyEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SearchStoreResultEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SearchPropertiesEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, RightManagementLicenseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SearchCloseStoreEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, CloseSearchResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, RightManagementInformationEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, RightManagementTemplatesEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SettingsDevicePasswordEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SettingsDeviceInformationEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SettingsUserInformationEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, OofEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, RightManagementTemplateEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ItemOperationsResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ItemOperationsFetchResponseEvents event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, PingStatusEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, PingStartEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, StatusMailEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, CollectionSyncEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, DeleteEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, CollectionOptionsEvent event) {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, MoreAvailableEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, AddNewContactEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ContactFetchResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ChangeContactEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ItemMovedEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, EmptyFolderContentsResponse event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ItemOperationMailFetchResponse event) throws IOException {
    // The mail fetched through item operations is buffered the same way. The replacement is stored
    // on the event's email data before serialization.
    event.getEmailEventData().setContentProvider(convertContentProvider(event.getEmailEventData().getContentProvider()));
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, GetAttachmentEvent event) throws IOException {
    // Attachment content sits directly on the event rather than inside email data, so the provider
    // is read and replaced on the event itself.
    event.setContentProvider(convertContentProvider(event.getContentProvider()));
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ItemOperationMailAttachmentFetchResponse event) throws IOException {
    // The fetch data is optional. When it is present, the wrapped provider is unwrapped, copied,
    // and stored back through setData. When it is absent, the event is sent with its data left as
    // it was.
    if(event.getItemOperationFetchInfo().getData().hasValue()) {
      event.getItemOperationFetchInfo().setData(convertContentProvider(event.getItemOperationFetchInfo().getData().getValue()));
    }
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, InvalidSyncKeyEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, WriteSearchPropertiesEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SendPoliciesEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, RequestRemoteWipeEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ProvisionStatusResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, GlobalSyncStatusEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SyncInvalidWaitOrHeartbeatEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, WipeDeviceRequestEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, WipeDeviceResponseEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, FolderHierarchyChangedEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, SyncRemoteWindowSizeCounterEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsAvailabilityEvent event) throws IOException {

  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsCertificatesEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsPictureEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsRecipientEvent event) throws IOException {
    sendEvent(event);
  }

  @Override
  public void encode(AsWriter writer, ResolveRecipientsResponseEvent event) throws IOException {
    sendEvent(event);
  }

  static {
    // The mapper exists only to derive the writer and is not kept afterwards. All configuration
    // must happen before writer() is called, because the writer takes the mapper's settings at
    // that point.
    ObjectMapper om = new ObjectMapper();
    // With default typing, Jackson adds type identifiers for values whose declared type is Object
    // or non-concrete. A reader configured the same way can then rebuild the concrete types.
    om.enableDefaultTyping();

    // ObjectWriter instances are immutable and safe to share across threads, so this single writer
    // serves every instance and every sendEvent call.
    sJsonWriter = om.writer();
  }
}
