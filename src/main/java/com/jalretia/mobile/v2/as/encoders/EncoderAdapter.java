/*
 * Provides a base Encoder whose encode overloads all throw UnsupportedOperationException, so a
 * subclass overrides only the event types it can write and inherits a failing stub for the rest.
 * Each overload takes the AsWriter to write into and one event type. Java picks the overload from
 * the argument's compile-time type, so the event's static type decides which method a call
 * reaches. Nothing is shared between calls: the class holds no fields and no state, and its
 * methods have no required call order.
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

public class EncoderAdapter implements Encoder {

    /**
     * Uses getClass(), so a subclass instance reports its own simple name (for example a subclass
     * named MailEncoder prints "MailEncoder"), not "EncoderAdapter".
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Every stub throws the unchecked UnsupportedOperationException instead of writing nothing. An
     * event the concrete encoder does not handle then fails at the call, rather than producing a
     * response that is silently missing a section. Callers that only catch IOException will let it
     * propagate.
     */
    @Override
    public void encode(AsWriter writer, StartEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * To supply behaviour, a subclass must repeat this exact parameter list. A method taking a
     * subclass of the event type would only overload it, and calls would still reach this throwing
     * stub.
     */
    @Override
    public void encode(AsWriter writer, CollectionsSyncedEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, CollectionUpdateResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, CollectionDeleteEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, CollectionCreateEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, SyncLimitEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The add, change, delete and fetch-response overloads below follow the same pattern: each
     * item type (calendar, task, note, email, contact) has its own overload. An encoder that
     * supports one item type therefore has to override each of that type's overloads separately.
     */
    @Override
    public void encode(AsWriter writer, AddNewCalendarEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, AddNewTaskEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, AddNewNoteEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, AddNewEmailEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ChangeCalendarEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ChangeTaskEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ChangeNoteEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ChangeResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, SoftDeleteEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The fetch-response overloads are distinct methods per item type. Overriding the email
     * variant leaves the note, task, calendar and contact variants still throwing.
     */
    @Override
    public void encode(AsWriter writer, NoteFetchResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, EmailFetchResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, TaskFetchResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, CalendarFetchResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, DeleteResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, AddResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ChangeEmailEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ResultMeetingResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The search-related overloads (response, GAL property, store result, properties, close store,
     * close response) are independent stubs. An encoder for search responses has to override each
     * one it emits.
     */
    @Override
    public void encode(AsWriter writer, SearchResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, SearchGalPropertyEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, SearchStoreResultEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, SearchPropertiesEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The rights-management overloads (license, information, templates, template) are spread
     * through the class but behave identically. Each one still throws until it is overridden.
     */
    @Override
    public void encode(AsWriter writer, RightManagementLicenseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, SearchCloseStoreEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, CloseSearchResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, RightManagementInformationEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, RightManagementTemplatesEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The settings overloads for device password, device information, user information and OOF are
     * separate stubs, so each one is overridden on its own.
     */
    @Override
    public void encode(AsWriter writer, SettingsDevicePasswordEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, SettingsDeviceInformationEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, SettingsUserInformationEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, OofEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, RightManagementTemplateEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ItemOperationsResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ItemOperationsFetchResponseEvents event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The ping status and ping start overloads are separate. A ping encoder that overrides only
     * one of them still throws for the other.
     */
    @Override
    public void encode(AsWriter writer, PingStatusEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, PingStartEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The parameter is named startEvent even though its type is StatusMailEvent. Overload
     * selection uses only the type, so the name has no effect.
     */
    @Override
    public void encode(AsWriter writer, StatusMailEvent startEvent) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, EndEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, CollectionsChangesEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, CollectionSyncEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, DeleteEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * This overload declares no IOException. Java forbids an override from adding checked
     * exceptions its overridden method does not declare, so a subclass overriding this method
     * cannot throw IOException from it. Any I/O failure there must be wrapped in an unchecked
     * exception.
     */
    @Override
    public void encode(AsWriter writer, CollectionOptionsEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, MoreAvailableEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, AddNewContactEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ContactFetchResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ChangeContactEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, CollectionEstimateEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ItemMovedEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * The parameter type here comes from the events.utils package rather than events, but it is
     * dispatched like the other event overloads.
     */
    @Override
    public void encode(AsWriter writer, EmptyFolderContentsResponse event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ItemOperationMailFetchResponse event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, GetAttachmentEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ItemOperationMailAttachmentFetchResponse event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, InvalidSyncKeyEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, WriteSearchPropertiesEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The provisioning overloads (send policies, remote wipe request, provision status) and the
     * wipe device request and response overloads further down are all plain throwing stubs.
     */
    @Override
    public void encode(AsWriter writer, SendPoliciesEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, RequestRemoteWipeEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ProvisionStatusResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, GlobalSyncStatusEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, SyncInvalidWaitOrHeartbeatEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, WipeDeviceRequestEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, WipeDeviceResponseEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The parameter is named after its type here, unlike the shorter event names elsewhere. Only
     * the type matters for which overload is chosen.
     */
    @Override
    public void encode(AsWriter writer, FolderHierarchyChangedEvent folderHierarchyChangedEvent)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, SyncRemoteWindowSizeCounterEvent syncRemoteWindowSizeCounterEvent)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The resolve-recipients overloads (availability, certificates, the top-level event, picture,
     * recipient, response) are each separate. An encoder for that command overrides every one it
     * needs.
     */
    @Override
    public void encode(AsWriter writer, ResolveRecipientsAvailabilityEvent event)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ResolveRecipientsCertificatesEvent event)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ResolveRecipientsEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ResolveRecipientsPictureEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(AsWriter writer, ResolveRecipientsRecipientEvent event) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * This is the last stub. A new event type added to Encoder needs a matching throwing overload
     * in this class, otherwise EncoderAdapter no longer compiles as an implementation of Encoder.
     */
    @Override
    public void encode(AsWriter writer, ResolveRecipientsResponseEvent event)
            throws IOException {
        throw new UnsupportedOperationException();
    }
}
