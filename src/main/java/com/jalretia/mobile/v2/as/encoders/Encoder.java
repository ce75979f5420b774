/*
 * Declares one encode overload per event type, each taking the AsWriter it must append to, so the
 * output target is chosen per call. Java picks among these overloads at compile time from the
 * argument's static type. An event held as Object or another supertype therefore matches none of
 * them, and a literal null event is ambiguous and does not compile. Every overload but the
 * CollectionOptionsEvent one may pass an IOException from the writer on to the caller. A new event
 * type needs an overload here and in every implementation.
 */
package com.jalretia.mobile.v2.as.encoders;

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
import com.jalretia.mobile.v2.as.events.utils.EmptyFolderContentsResponse;
import java.io.IOException;

/**
 * Writes each response event as WBXML for one EAS version and device. Each event calls back the
 * overload of its own type.
 */
public interface Encoder
{
  /**
   * Collection-level overloads begin here. Related ones such as CollectionsChangesEvent,
   * CollectionSyncEvent, CollectionEstimateEvent and CollectionOptionsEvent are declared further
   * down, so check the whole list before adding a type.
   */
  void encode(AsWriter writer, StartEvent event) throws IOException;

  void encode(AsWriter writer, CollectionsSyncedEvent event) throws IOException;

  void encode(AsWriter writer, CollectionUpdateResponseEvent event) throws IOException;

  void encode(AsWriter writer, CollectionDeleteEvent event) throws IOException;

  void encode(AsWriter writer, CollectionCreateEvent event) throws IOException;

  void encode(AsWriter writer, SyncLimitEvent event) throws IOException;

  /**
   * Add and change overloads come per item class: calendar, task, note and email here. The contact
   * add and change pair is declared further down, next to the contact fetch response.
   */
  void encode(AsWriter writer, AddNewCalendarEvent event) throws IOException;

  void encode(AsWriter writer, AddNewTaskEvent event) throws IOException;

  void encode(AsWriter writer, AddNewNoteEvent event) throws IOException;

  void encode(AsWriter writer, AddNewEmailEvent event) throws IOException;

  void encode(AsWriter writer, ChangeCalendarEvent event) throws IOException;

  void encode(AsWriter writer, ChangeTaskEvent event) throws IOException;

  void encode(AsWriter writer, ChangeNoteEvent event) throws IOException;

  void encode(AsWriter writer, ChangeResponseEvent event) throws IOException;

  /**
   * SoftDeleteEvent, DeleteEvent and DeleteResponseEvent are three distinct types, each reaching
   * its own overload.
   */
  void encode(AsWriter writer, SoftDeleteEvent event) throws IOException;

  /**
   * These are the fetch responses per item class; ContactFetchResponseEvent is declared with the
   * other contact overloads further down.
   */
  void encode(AsWriter writer, NoteFetchResponseEvent event) throws IOException;

  void encode(AsWriter writer, EmailFetchResponseEvent event) throws IOException;

  void encode(AsWriter writer, TaskFetchResponseEvent event) throws IOException;

  void encode(AsWriter writer, CalendarFetchResponseEvent event) throws IOException;

  /**
   * DeleteResponseEvent, AddResponseEvent and ChangeResponseEvent are types apart from the add,
   * change and delete events, each with its own overload.
   */
  void encode(AsWriter writer, DeleteResponseEvent event) throws IOException;

  void encode(AsWriter writer, AddResponseEvent event) throws IOException;

  void encode(AsWriter writer, ChangeEmailEvent event) throws IOException;

  void encode(AsWriter writer, ResultMeetingResponseEvent event) throws IOException;

  /**
   * The search overloads are spread over several types: response, GAL property, store result,
   * properties, close store and close response. WriteSearchPropertiesEvent, declared further down,
   * is a separate type from SearchPropertiesEvent.
   */
  void encode(AsWriter writer, SearchResponseEvent event) throws IOException;

  void encode(AsWriter writer, SearchGalPropertyEvent event) throws IOException;

  void encode(AsWriter writer, SearchStoreResultEvent event) throws IOException;

  void encode(AsWriter writer, SearchPropertiesEvent event) throws IOException;

  /**
   * The rights-management overloads are interleaved with the search ones. License comes here,
   * information and templates just after, and the single template after OofEvent.
   */
  void encode(AsWriter writer, RightManagementLicenseEvent event) throws IOException;

  void encode(AsWriter writer, SearchCloseStoreEvent event) throws IOException;

  void encode(AsWriter writer, CloseSearchResponseEvent event) throws IOException;

  void encode(AsWriter writer, RightManagementInformationEvent event) throws IOException;

  void encode(AsWriter writer, RightManagementTemplatesEvent event) throws IOException;

  /**
   * Settings replies: device password, device information and user information each have their own
   * type, and OofEvent follows them.
   */
  void encode(AsWriter writer, SettingsDevicePasswordEvent event) throws IOException;

  void encode(AsWriter writer, SettingsDeviceInformationEvent event) throws IOException;

  void encode(AsWriter writer, SettingsUserInformationEvent event) throws IOException;

  void encode(AsWriter writer, OofEvent event) throws IOException;

  void encode(AsWriter writer, RightManagementTemplateEvent event) throws IOException;

  void encode(AsWriter writer, ItemOperationsResponseEvent event) throws IOException;

  /**
   * ItemOperationsFetchResponseEvents, with a plural name, is a different type from
   * ItemOperationMailFetchResponse and ItemOperationMailAttachmentFetchResponse further down, so
   * each needs its own implementation.
   */
  void encode(AsWriter writer, ItemOperationsFetchResponseEvents event) throws IOException;

  /**
   * The Ping overloads are a status event and a start event, in that order.
   */
  void encode(AsWriter writer, PingStatusEvent event) throws IOException;

  void encode(AsWriter writer, PingStartEvent event) throws IOException;

  void encode(AsWriter writer, StatusMailEvent event) throws IOException;

  void encode(AsWriter writer, EndEvent event) throws IOException;

  void encode(AsWriter writer, CollectionsChangesEvent event) throws IOException;

  void encode(AsWriter writer, CollectionSyncEvent event) throws IOException;

  void encode(AsWriter writer, DeleteEvent event) throws IOException;

  /**
   * This is the only overload without a throws clause. An implementation cannot let an IOException
   * from the writer escape and must handle or wrap it, and callers need no catch for this call.
   */
  void encode(AsWriter writer, CollectionOptionsEvent event);

  void encode(AsWriter writer, MoreAvailableEvent event) throws IOException;

  void encode(AsWriter writer, AddNewContactEvent event) throws IOException;

  void encode(AsWriter writer, ContactFetchResponseEvent event) throws IOException;

  void encode(AsWriter writer, ChangeContactEvent event) throws IOException;

  void encode(AsWriter writer, CollectionEstimateEvent event) throws IOException;

  void encode(AsWriter writer, ItemMovedEvent event) throws IOException;

  /**
   * Its parameter type comes from the events.utils package, not from events like the rest.
   */
  void encode(AsWriter writer, EmptyFolderContentsResponse event) throws IOException;

  void encode(AsWriter writer, ItemOperationMailFetchResponse event) throws IOException;

  /**
   * GetAttachmentEvent sits between the two ItemOperationMail responses but is its own type.
   */
  void encode(AsWriter writer, GetAttachmentEvent event) throws IOException;

  void encode(AsWriter writer, ItemOperationMailAttachmentFetchResponse event) throws IOException;

  /**
   * InvalidSyncKeyEvent, GlobalSyncStatusEvent and SyncInvalidWaitOrHeartbeatEvent are separate
   * status types, each with its own overload.
   */
  void encode(AsWriter writer, InvalidSyncKeyEvent event) throws IOException;

  void encode(AsWriter writer, WriteSearchPropertiesEvent event) throws IOException;

  /**
   * Provisioning overloads: the policies, the remote-wipe request and the provision status
   * response.
   */
  void encode(AsWriter writer, SendPoliciesEvent event) throws IOException;

  void encode(AsWriter writer, RequestRemoteWipeEvent event) throws IOException;

  void encode(AsWriter writer, ProvisionStatusResponseEvent event) throws IOException;

  void encode(AsWriter writer, GlobalSyncStatusEvent event) throws IOException;

  void encode(AsWriter writer, SyncInvalidWaitOrHeartbeatEvent event) throws IOException;

  /**
   * WipeDeviceRequestEvent and WipeDeviceResponseEvent are types apart from RequestRemoteWipeEvent
   * above, so the two sets take different overloads.
   */
  void encode(AsWriter writer, WipeDeviceRequestEvent event) throws IOException;

  void encode(AsWriter writer, WipeDeviceResponseEvent event) throws IOException;

  /**
   * FolderHierarchyChangedEvent and SyncRemoteWindowSizeCounterEvent each need an overload like
   * every other event.
   */
  void encode(AsWriter writer, FolderHierarchyChangedEvent event) throws IOException;

  void encode(AsWriter writer, SyncRemoteWindowSizeCounterEvent event) throws IOException;

  /**
   * There are six ResolveRecipients types (availability, certificates, the event itself, picture,
   * recipient and response), each with its own overload.
   */
  void encode(AsWriter writer, ResolveRecipientsAvailabilityEvent event) throws IOException;

  void encode(AsWriter writer, ResolveRecipientsCertificatesEvent event) throws IOException;

  void encode(AsWriter writer, ResolveRecipientsEvent event) throws IOException;

  void encode(AsWriter writer, ResolveRecipientsPictureEvent event) throws IOException;

  void encode(AsWriter writer, ResolveRecipientsRecipientEvent event) throws IOException;

  void encode(AsWriter writer, ResolveRecipientsResponseEvent event) throws IOException;
}
