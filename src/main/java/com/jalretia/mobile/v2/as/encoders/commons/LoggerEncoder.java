/*
 * Decorates another Encoder without changing its output. Each encode overload first logs the
 * event's simple class name, if DEBUG is enabled. It then hands the same writer and event to the
 * wrapped encoder's matching overload. Because logging comes before delegation in every overload,
 * an event that makes the delegate throw is still recorded. toString nests the wrapped encoder's
 * description inside this one, with indentation.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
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
import com.jalretia.mobile.v2.as.events.utils.EmptyFolderContentsResponse;

import java.io.IOException;

/**
 * If Encoder gains a new abstract overload, this class must add a matching one or it stops
 * compiling. An inherited default method would bypass the log instead.
 */
public class LoggerEncoder implements Encoder {
    /**
     * The only state this class holds; every byte written comes from here. It is never reassigned
     * and not null-checked, so a null delegate fails only when first used.
     */
    private final Encoder mEncoder;

    /**
     * Wraps without validating. The same encoder can be wrapped more than once, giving one log
     * line per layer for each event.
     */
    public LoggerEncoder(Encoder encoder) {
        mEncoder = encoder;
    }

    @Override
    public String toString() {
        // Indents every line of the delegate's description by two spaces. For example, a delegate
        // text "A {\n  x\n}" becomes "LoggerEncoder {\n  A {\n    x\n  }\n}".
        return getClass().getSimpleName() + " {\n"
                + "  " + mEncoder.toString().replaceAll("\n", "\n  ")
                + "\n}";
    }

    /**
     * Exposes the wrapped encoder so callers can reach it past this layer; calls made on it
     * directly produce no log line.
     */
    public Encoder getEncoder() {
        return mEncoder;
    }

    /**
     * Records only the runtime class name, never any field, so nothing an event holds reaches the
     * log through this method.
     */
    private void logEvent(Event event) {
        // The level check keeps the message string from being built when DEBUG is off. With DEBUG
        // on, a null event throws NullPointerException here, before delegation; with DEBUG off, it
        // is passed on to the delegate unchanged.
        if (ZELog.mobile.isLogged(SeverityLevel.DEBUG)) {
            ZELog.mobile.debug("Event: " + event.getClass().getSimpleName());
        }
    }


    /**
     * Logging before delegating means that if the delegate throws IOException while writing the
     * start, the event name is already in the log.
     */
    @Override
    public void encode(AsWriter writer, StartEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Java picks the delegate overload at compile time from this parameter's type, so this call
     * reaches the delegate's CollectionsSyncedEvent method even for a subtype instance.
     */
    @Override
    public void encode(AsWriter writer, CollectionsSyncedEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Any IOException from the delegate propagates unchanged. Nothing here catches it or logs the
     * failure, so the log shows only that the event arrived.
     */
    @Override
    public void encode(AsWriter writer, CollectionUpdateResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * The writer passes through untouched, because this class never writes to it; all bytes for a
     * collection delete come from the delegate.
     */
    @Override
    public void encode(AsWriter writer, CollectionDeleteEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Several creates in one response log as identical lines, because only the class name is
     * recorded, not any field of the event.
     */
    @Override
    public void encode(AsWriter writer, CollectionCreateEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * For a subclass of SyncLimitEvent, the log shows the subclass name taken from getClass. The
     * delegate still receives the object through its SyncLimitEvent overload.
     */
    @Override
    public void encode(AsWriter writer, SyncLimitEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Logging runs on the caller's thread before the delegate call. With DEBUG on, each added
     * calendar item costs one level check and one debug call first.
     */
    @Override
    public void encode(AsWriter writer, AddNewCalendarEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Changing this parameter type would change which delegate overload Java selects, so added
     * tasks could end up encoded by a different method.
     */
    @Override
    public void encode(AsWriter writer, AddNewTaskEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * With DEBUG off, only the level check runs before the delegate is called, so the note's
     * encoded output is the same at any log level.
     */
    @Override
    public void encode(AsWriter writer, AddNewNoteEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * The same event reference goes to the delegate with no copy made here, so changes the
     * delegate makes to it are visible to the caller afterwards.
     */
    @Override
    public void encode(AsWriter writer, AddNewEmailEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Adds and changes have separate overloads and class names, so a calendar change and a
     * calendar add appear as different log lines.
     */
    @Override
    public void encode(AsWriter writer, ChangeCalendarEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Success is signalled only by the delegate returning without throwing; no value comes back
     * through this layer.
     */
    @Override
    public void encode(AsWriter writer, ChangeTaskEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ChangeNoteEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ChangeResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * SoftDeleteEvent and DeleteEvent have separate overloads, so each reaches its own delegate
     * method and logs under its own name.
     */
    @Override
    public void encode(AsWriter writer, SoftDeleteEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Fetch responses for notes, email, tasks, calendars and contacts each have their own
     * overload; the log tells them apart only by class name.
     */
    @Override
    public void encode(AsWriter writer, NoteFetchResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, EmailFetchResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, TaskFetchResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, CalendarFetchResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * A delete response is logged before it is encoded, so a failure while writing it leaves the
     * event name as the last log line from this layer.
     */
    @Override
    public void encode(AsWriter writer, DeleteResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, AddResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ChangeEmailEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ResultMeetingResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Search responses, store results, properties and closes are separate calls, each with its own
     * log line, in whatever order the caller sends them.
     */
    @Override
    public void encode(AsWriter writer, SearchResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, SearchGalPropertyEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, SearchStoreResultEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, SearchPropertiesEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * The rights-management license, information, template and templates events are each handled
     * by their own overload, with identical log-then-delegate steps.
     */
    @Override
    public void encode(AsWriter writer, RightManagementLicenseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, SearchCloseStoreEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, CloseSearchResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, RightManagementInformationEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, RightManagementTemplatesEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Whatever this event holds is kept out of the log, since logEvent reads nothing but the class
     * name.
     */
    @Override
    public void encode(AsWriter writer, SettingsDevicePasswordEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, SettingsDeviceInformationEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, SettingsUserInformationEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, OofEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, RightManagementTemplateEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Item-operations responses and the fetch results that follow are separate calls, so each
     * produces its own log line before its own output.
     */
    @Override
    public void encode(AsWriter writer, ItemOperationsResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ItemOperationsFetchResponseEvents event)
            throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Ping status and ping start are separate types; the log order of the two lines follows the
     * order in which the caller invokes them.
     */
    @Override
    public void encode(AsWriter writer, PingStatusEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, PingStartEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, StatusMailEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * EndEvent is logged before the delegate writes its closing output, so in the log it precedes
     * any error raised while closing.
     */
    @Override
    public void encode(AsWriter writer, EndEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, CollectionsChangesEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, CollectionSyncEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, DeleteEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * This overload declares no IOException. That compiles only because the delegate's
     * CollectionOptionsEvent overload declares no checked exception; adding one there means adding
     * a throws clause here too.
     */
    @Override
    public void encode(AsWriter writer, CollectionOptionsEvent event) {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Logged by class name only, so whatever this event carries does not appear in the log line.
     */
    @Override
    public void encode(AsWriter writer, MoreAvailableEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, AddNewContactEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ContactFetchResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ChangeContactEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, CollectionEstimateEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ItemMovedEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Although it comes from the utils package, this type must be an Event, since it is passed to
     * logEvent, which accepts only Event.
     */
    @Override
    public void encode(AsWriter writer, EmptyFolderContentsResponse event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * Types without an Event suffix, like this mail fetch response, are still logged by their
     * simple class name.
     */
    @Override
    public void encode(AsWriter writer, ItemOperationMailFetchResponse event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, GetAttachmentEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ItemOperationMailAttachmentFetchResponse event)
            throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * An invalid sync key is logged like any other event. This layer adds no status handling and
     * only forwards the event.
     */
    @Override
    public void encode(AsWriter writer, InvalidSyncKeyEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, WriteSearchPropertiesEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, SendPoliciesEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * RequestRemoteWipeEvent and WipeDeviceRequestEvent are distinct types with distinct
     * overloads; the log line shows which one came in.
     */
    @Override
    public void encode(AsWriter writer, RequestRemoteWipeEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ProvisionStatusResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, GlobalSyncStatusEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, SyncInvalidWaitOrHeartbeatEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, WipeDeviceRequestEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, WipeDeviceResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, FolderHierarchyChangedEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * The counter event passes through unchanged; this layer neither reads nor alters the value it
     * holds.
     */
    @Override
    public void encode(AsWriter writer, SyncRemoteWindowSizeCounterEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * The resolve-recipients family is split into six overloads. One recipient response can
     * therefore produce several log lines, one for each part the caller encodes.
     */
    @Override
    public void encode(AsWriter writer, ResolveRecipientsAvailabilityEvent event)
            throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ResolveRecipientsCertificatesEvent event)
            throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ResolveRecipientsEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ResolveRecipientsPictureEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, ResolveRecipientsRecipientEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }

    /**
     * As in every overload, this adds no output of its own and returns only after the delegate
     * returns.
     */
    @Override
    public void encode(AsWriter writer, ResolveRecipientsResponseEvent event) throws IOException {
        logEvent(event);
        mEncoder.encode(writer, event);
    }
}
