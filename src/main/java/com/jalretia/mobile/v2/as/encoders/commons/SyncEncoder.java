/*
 * Streams a Sync response through an AsWriter as nested tags, one encode call per incoming event,
 * opening and closing the Sync, Collections, Collection, Commands and Responses elements
 * implicitly. The mType field records which of these is the innermost open element, so each
 * handler first closes or opens containers to reach the right nesting and then writes its own
 * tags. A StartEvent or FolderHierarchyChangedEvent must come first, since the other nesting-aware
 * handlers read mType, and EndEvent closes whatever is still open. Item payloads are delegated to
 * the calendar, task, email, contact and note data encoders.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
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
import com.jalretia.mobile.v2.as.events.CollectionOptionsEvent;
import com.jalretia.mobile.v2.as.events.CollectionSyncEvent;
import com.jalretia.mobile.v2.as.events.ContactFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.DeleteEvent;
import com.jalretia.mobile.v2.as.events.DeleteResponseEvent;
import com.jalretia.mobile.v2.as.events.EmailFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.FolderHierarchyChangedEvent;
import com.jalretia.mobile.v2.as.events.GlobalSyncStatusEvent;
import com.jalretia.mobile.v2.as.events.InvalidSyncKeyEvent;
import com.jalretia.mobile.v2.as.events.ItemOperationMailAttachmentFetchResponse;
import com.jalretia.mobile.v2.as.events.ItemOperationMailFetchResponse;
import com.jalretia.mobile.v2.as.events.MoreAvailableEvent;
import com.jalretia.mobile.v2.as.events.NoteFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.SoftDeleteEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.SyncInvalidWaitOrHeartbeatEvent;
import com.jalretia.mobile.v2.as.events.SyncLimitEvent;
import com.jalretia.mobile.v2.as.events.SyncRemoteWindowSizeCounterEvent;
import com.jalretia.mobile.v2.as.events.TaskFetchResponseEvent;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

/**
 * Holds per-stream state in mType and mBodyPreference, so one instance follows one response stream
 * at a time; events from two streams on the same instance would share one nesting state.
 */
public class SyncEncoder extends EncoderAdapter {

    /**
     * Tag tokens handed to AsWriter for the Sync element and its children; TAG_CLASS and
     * TAG_CLASS_TYPE have the same value, 16, and TAG_SOFT_DELETE is written in hex (0x21 is 33).
     */
    private static final int TAG_SYNC = 5;
    private static final int TAG_LIMIT = 37;
    private static final int TAG_STATUS = 14;
    private static final int TAG_COLLECTION = 15;
    private static final int TAG_COLLECTIONS = 28;
    private static final int TAG_CLASS = 16;
    private static final int TAG_MORE_AVAILABLE = 20;
    private static final int TAG_SYNCKEY = 11;
    private static final int TAG_COLLECTION_ID = 18;
    private static final int TAG_COMMANDS = 22;
    private static final int TAG_SERVER_ID = 13;
    private static final int TAG_ADD = 7;
    private static final int TAG_CHANGE = 8;
    private static final int TAG_DELETE = 9;
    private static final int TAG_FETCH = 10;
    private static final int TAG_SOFT_DELETE = 0x21;
    private static final int TAG_APPLICATION_DATA = 29;
    private static final int TAG_RESPONSES = 6;
    private static final int TAG_CLASS_TYPE = 16;
    private static final int TAG_CLIENT_ID = 12;
    /**
     * A status value written as tag content, not a tag token, used only by the
     * folder-hierarchy-changed response.
     */
    private static final int STATUS_FOLDER_HIERARCHY_REQUIRED = 12;
    /**
     * Innermost element currently open in the output; null until StartEvent or
     * FolderHierarchyChangedEvent sets it to Sync, and calling .equals or switching on it while
     * null throws NullPointerException.
     */
    private SynchronizeElementType mType;
    private CalendarApplicationDataEncoder mCalendarApplicationDataEncoder;
    private TaskApplicationDataEncoder mTaskApplicationDataEncoder;
    private final NoteApplicationDataEncoder mNoteApplicationDataEncoder;
    private final ContactApplicationDataEncoder mContactApplicationDataEncoder;
    private EmailApplicationDataEncoder mEmailApplicationDataEncoder;
    /**
     * Body preference from the latest CollectionOptionsEvent, passed to the calendar, task, email
     * and contact encoders but not the note encoder; stays null if no options event has arrived.
     */
    private BodyPreference mBodyPreference;

    /**
     * Built by Guice injection with the five per-class data encoders, which are kept for the life
     * of this encoder.
     */
    @Inject
    public SyncEncoder(CalendarApplicationDataEncoder cale, TaskApplicationDataEncoder tae, EmailApplicationDataEncoder eade, NoteApplicationDataEncoder nade, ContactApplicationDataEncoder cade) {
        this.mCalendarApplicationDataEncoder = cale;
        this.mTaskApplicationDataEncoder = tae;
        this.mEmailApplicationDataEncoder = eade;
        this.mNoteApplicationDataEncoder = nade;
        this.mContactApplicationDataEncoder = cade;
        // The body preference starts unset and is only filled by a later CollectionOptionsEvent.
        this.mBodyPreference = null;
    }

    @Override
    public String toString() {
        // Each nested encoder's text is indented by replacing every newline with a newline plus
        // two spaces, so a child string "A {\n x\n}" becomes "A {\n   x\n  }" inside this block.
        return getClass().getSimpleName() + " {" + "\n" + "  " +
                this.mCalendarApplicationDataEncoder.toString().replaceAll("\n", "\n  ") + "\n" + "  " +
                this.mTaskApplicationDataEncoder.toString().replaceAll("\n", "\n  ") + "\n" + "  " +
                this.mNoteApplicationDataEncoder.toString().replaceAll("\n", "\n  ") + "\n" + "  " +
                this.mContactApplicationDataEncoder.toString().replaceAll("\n", "\n  ") + "\n" + "  " +
                this.mEmailApplicationDataEncoder.toString().replaceAll("\n", "\n  ") +
                "\n}";
    }

    @Override
    public void encode(AsWriter writer, CollectionOptionsEvent coe) {
        // Writes nothing; it only stores the preference, which affects item payloads encoded after
        // this call, not ones already written.
        this.mBodyPreference = coe.getBodyPreference();
    }

    @Override
    public void encode(AsWriter writer, StartEvent startEvent) throws IOException {
        // The header has to precede the first tag, so StartEvent must be the first event of a
        // stream.
        writer.writeHeader();
        // Opens the root element with content (5 is the TAG_SYNC value); it stays open until
        // EndEvent closes it.
        writer.writeTagWithContent(5); // Activesync's Sync.
        // Marks Sync as the innermost open element, which CollectionSyncEvent and EndEvent read to
        // decide how many tags to open or close.
        this.mType = SynchronizeElementType.Sync;
    }

    @Override
    public void encode(AsWriter writer, GlobalSyncStatusEvent iose) throws IOException {
        // Writes a Status tag at whatever position the stream is in, without changing mType or
        // closing anything.
        writer.writeTagWithContent(TAG_STATUS, iose.getStatus().getCode());
    }

    @Override
    public void encode(AsWriter writer, ItemOperationMailFetchResponse nfre) throws IOException {

    }

    @Override
    public void encode(AsWriter writer, ItemOperationMailAttachmentFetchResponse iomafr) throws IOException {

    }

    @Override
    public void encode(AsWriter writer, SyncLimitEvent see) throws IOException {
        // Writes a Limit tag at the current position; mType is left as it is.
        writer.writeTagWithContent(TAG_LIMIT, see.getLimit());
    }

    @Override
    public void encode(AsWriter writer, DeleteEvent dre) throws IOException {
        // Makes sure a Commands element is open first, closing Responses if needed, before writing
        // this self-contained Delete block.
        assertInCommands(writer);

        // Delete holds only the ServerId, and is closed again immediately so the next command
        // starts at the Commands level.
        writer.writeTagWithContent(TAG_DELETE);
        writer.writeTagWithContent(TAG_SERVER_ID, dre.getServerId());
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, AddNewCalendarEvent anece) throws IOException {
        // Every Add and Change handler follows the same shape: ensure Commands is open, open Add
        // or Change, write ServerId, then wrap the payload in ApplicationData.
        assertInCommands(writer);

        // start Add new
        writer.writeTagWithContent(TAG_ADD);
        // Server id
        writer.writeTagWithContent(TAG_SERVER_ID, anece.getServerId());
        // Application data
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        // The calendar encoder writes its fields directly inside the open ApplicationData element;
        // it receives the current body preference, which may still be null.
        this.mCalendarApplicationDataEncoder.encode(writer, anece.getCalendarEventData(), this.mBodyPreference);
        // Closes ApplicationData; the following end tag closes Add, leaving Commands open for
        // further commands.
        writer.writeEndTag();

        // end Add new
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, AddNewNoteEvent anee) throws IOException {
        assertInCommands(writer);

        // start Add new
        writer.writeTagWithContent(TAG_ADD);
        // Server id
        writer.writeTagWithContent(TAG_SERVER_ID, anee.getServerId());
        // Application data
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        // The note encoder is called without a body preference, unlike the other data encoders.
        this.mNoteApplicationDataEncoder.encode(writer, anee.getNoteEventData());
        writer.writeEndTag();

        // end Add new
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, AddNewTaskEvent atee) throws IOException {
        assertInCommands(writer);

        // start Add new
        writer.writeTagWithContent(TAG_ADD);
        // Server id
        writer.writeTagWithContent(TAG_SERVER_ID, atee.getServerId());
        // Application data
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        // Same Add layout as calendar, with the task payload and the current body preference.
        this.mTaskApplicationDataEncoder.encode(writer, atee.getTaskEventData(), this.mBodyPreference);
        writer.writeEndTag();

        // end Add new
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, AddNewEmailEvent aeee) throws IOException {
        assertInCommands(writer);

        // start Add new
        writer.writeTagWithContent(TAG_ADD);
        // Server id
        writer.writeTagWithContent(TAG_SERVER_ID, aeee.getServerId());
        // Application data
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        // Email Add uses the plain encode call; Change for email uses a different method below.
        this.mEmailApplicationDataEncoder.encode(writer, aeee.getEmailEventData(), this.mBodyPreference);
        writer.writeEndTag();

        // end Add new
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, AddNewContactEvent ance) throws IOException {
        assertInCommands(writer);

        // start Add new
        writer.writeTagWithContent(TAG_ADD);
        // Server id
        writer.writeTagWithContent(TAG_SERVER_ID, ance.getServerId());
        // Application data
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        // Contact payload is written with the current body preference inside ApplicationData.
        this.mContactApplicationDataEncoder.encode(writer, ance.getContactEventData(), this.mBodyPreference);
        writer.writeEndTag();

        // end Add new
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, ChangeCalendarEvent cce) throws IOException {
        assertInCommands(writer);

        // start Change
        writer.writeTagWithContent(TAG_CHANGE);
        // Server id
        writer.writeTagWithContent(TAG_SERVER_ID, cce.getServerId());
        // Application data
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        // Change mirrors Add but opens a Change tag; the calendar payload goes through the same
        // encode method as for Add.
        this.mCalendarApplicationDataEncoder.encode(writer, cce.getCalendarEventData(), this.mBodyPreference);
        writer.writeEndTag();

        // end Change
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, ChangeTaskEvent ctee) throws IOException {
        assertInCommands(writer);

        // start Change
        writer.writeTagWithContent(TAG_CHANGE);
        // Server id
        writer.writeTagWithContent(TAG_SERVER_ID, ctee.getServerId());
        // Application data
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        // Task Change passes the same body preference as Task Add.
        this.mTaskApplicationDataEncoder.encode(writer, ctee.getTaskEventData(), this.mBodyPreference);
        writer.writeEndTag();

        // end Change
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, ChangeEmailEvent coe) throws IOException {
        assertInCommands(writer);

        // start Change
        writer.writeTagWithContent(TAG_CHANGE);
        // Server id
        writer.writeTagWithContent(TAG_SERVER_ID, coe.getServerId());
        // Application data
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        // Email changes go through encodeChangesIncludeCategories rather than encode, the only
        // Change handler that uses a separate method.
        this.mEmailApplicationDataEncoder.encodeChangesIncludeCategories(writer, coe.getEmailEventData(), this.mBodyPreference);
        writer.writeEndTag();

        // end Change
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, ChangeContactEvent coe) throws IOException {
        assertInCommands(writer);

        // start Change
        writer.writeTagWithContent(TAG_CHANGE);
        // Server id
        writer.writeTagWithContent(TAG_SERVER_ID, coe.getServerId());
        // Application data
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        // Contact Change shares its payload encoding with Contact Add.
        this.mContactApplicationDataEncoder.encode(writer, coe.getContactEventData(), this.mBodyPreference);
        writer.writeEndTag();

        // end Change
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, ChangeNoteEvent cne) throws IOException {
        assertInCommands(writer);

        // start Change
        writer.writeTagWithContent(TAG_CHANGE);
        // Server id
        writer.writeTagWithContent(TAG_SERVER_ID, cne.getServerId());
        // Application data
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        // Note Change, like Note Add, passes no body preference.
        this.mNoteApplicationDataEncoder.encode(writer, cne.getNoteEventData());
        writer.writeEndTag();

        // end Change
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, SoftDeleteEvent sde) throws IOException {
        // SoftDelete is a command, so it is placed in Commands just like Delete.
        assertInCommands(writer);

        // Like Delete, SoftDelete carries only the ServerId and is closed straight away.
        writer.writeTagWithContent(TAG_SOFT_DELETE);
        writer.writeTagWithContent(TAG_SERVER_ID, sde.getServerId());
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, ChangeResponseEvent cre) throws IOException {
        // Every response handler starts this way: if Responses isn't open, close Commands when it
        // is the open element, then open Responses. From Collections nothing is closed, so
        // Responses opens inside the current Collection.
        if (!this.mType.equals(SynchronizeElementType.Response)) {
            if (this.mType.equals(SynchronizeElementType.Commands)) {
                writer.writeEndTag();
            }

            this.mType = SynchronizeElementType.Response;
            writer.writeTagWithContent(TAG_RESPONSES);
        }

        // The Change tag is reused as the Change response element, holding ServerId, Status and an
        // optional Class.
        writer.writeTagWithContent(TAG_CHANGE);
        writer.writeTagWithContent(TAG_SERVER_ID, cre.getServerId());
        writer.writeTagWithContent(TAG_STATUS, cre.getStatus().getCode());
        // Class is written only when the item type is present, as its toString text under the
        // TAG_CLASS_TYPE token.
        if (cre.getItemType().hasValue()) {
            writer.writeTagWithContent(TAG_CLASS_TYPE, cre.getItemType().getValue().toString());
        }

        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, AddResponseEvent are) throws IOException {
        if (!this.mType.equals(SynchronizeElementType.Response)) {
            if (this.mType.equals(SynchronizeElementType.Commands)) {
                writer.writeEndTag();
            }

            this.mType = SynchronizeElementType.Response;
            writer.writeTagWithContent(TAG_RESPONSES);
        }

        // 7 is the TAG_ADD value, here opening an Add response inside Responses.
        writer.writeTagWithContent(7);
        // Response
        if (are.getClientId().hasValue()) {
            // ClientId and ServerId are each optional; only Status is always written.
            writer.writeTagWithContent(TAG_CLIENT_ID, are.getClientId().getValue());
        }
        if (are.getServerId().hasValue()) {
            writer.writeTagWithContent(TAG_SERVER_ID, are.getServerId().getValue());
        }
        writer.writeTagWithContent(TAG_STATUS, are.getStatus().getCode());
        // End response
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, DeleteResponseEvent dre) throws IOException {
        if (!this.mType.equals(SynchronizeElementType.Response)) {
            if (this.mType.equals(SynchronizeElementType.Commands)) {
                writer.writeEndTag();
            }

            this.mType = SynchronizeElementType.Response;
            writer.writeTagWithContent(TAG_RESPONSES);
        }

        // 9 is the TAG_DELETE value, opening a Delete response with an optional ServerId and a
        // mandatory Status.
        writer.writeTagWithContent(9);
        // Response
        if (dre.getServerId().hasValue()) {
            writer.writeTagWithContent(TAG_SERVER_ID, dre.getServerId().getValue());
        }
        writer.writeTagWithContent(TAG_STATUS, dre.getStatus().getCode());
        // End response
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, CalendarFetchResponseEvent ace) throws IOException {
        if (!this.mType.equals(SynchronizeElementType.Response)) {
            if (this.mType.equals(SynchronizeElementType.Commands)) {
                writer.writeEndTag();
            }

            this.mType = SynchronizeElementType.Response;
            writer.writeTagWithContent(TAG_RESPONSES);
        }

        // 10 is the TAG_FETCH value, opening a Fetch response.
        writer.writeTagWithContent(10);

        writer.writeTagWithContent(TAG_SERVER_ID, ace.getServerId());
        writer.writeTagWithContent(TAG_STATUS, ace.getStatus().getCode());
        // For calendar, ApplicationData is always written and left empty when there is no event
        // data; the task, contact and note fetch handlers omit it instead.
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        if (ace.getCalendarEventData().hasValue()) {
            this.mCalendarApplicationDataEncoder.encode(writer, ace.getCalendarEventData().getValue(), this.mBodyPreference);
        }
        writer.writeEndTag();

        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, TaskFetchResponseEvent tfre) throws IOException {
        if (!this.mType.equals(SynchronizeElementType.Response)) {
            if (this.mType.equals(SynchronizeElementType.Commands)) {
                writer.writeEndTag();
            }

            this.mType = SynchronizeElementType.Response;
            writer.writeTagWithContent(TAG_RESPONSES);
        }

        writer.writeTagWithContent(10);

        // Task is the only fetch response whose ServerId is optional; the others write it
        // unconditionally.
        if (tfre.getServerId().hasValue()) {
            writer.writeTagWithContent(TAG_SERVER_ID, tfre.getServerId().getValue());
        }
        writer.writeTagWithContent(TAG_STATUS, tfre.getStatus().getCode());
        // ApplicationData appears only when task data is present, so a Fetch with just ServerId
        // and Status is possible.
        if (tfre.getTaskEventData().hasValue()) {
            writer.writeTagWithContent(TAG_APPLICATION_DATA);
            this.mTaskApplicationDataEncoder.encode(writer, tfre.getTaskEventData().getValue(), this.mBodyPreference);
            writer.writeEndTag();
        }

        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, MoreAvailableEvent moreAvailableEvent) throws IOException {
        // MoreAvailable has to sit in the Collection itself, so an open Commands or Responses
        // element is closed first and mType drops back to Collections.
        if (!this.mType.equals(SynchronizeElementType.Collections)) {
            this.mType = SynchronizeElementType.Collections;
            writer.writeEndTag();
        }

        // Written with writeTag and never matched by writeEndTag, so it stands as a childless
        // marker in the Collection.
        writer.writeTag(TAG_MORE_AVAILABLE);
    }

    @Override
    public void encode(AsWriter writer, EmailFetchResponseEvent efre) throws IOException {
        if (!this.mType.equals(SynchronizeElementType.Response)) {
            if (this.mType.equals(SynchronizeElementType.Commands)) {
                writer.writeEndTag();
            }

            this.mType = SynchronizeElementType.Response;
            writer.writeTagWithContent(TAG_RESPONSES);
        }

        writer.writeTagWithContent(10);
        writer.writeTagWithContent(TAG_SERVER_ID, efre.getServerId());
        writer.writeTagWithContent(TAG_STATUS, efre.getStatus().getCode());
        // As with calendar, the email Fetch always contains an ApplicationData element, empty when
        // no email data is present.
        writer.writeTagWithContent(TAG_APPLICATION_DATA);
        if (efre.getEmailEventData().hasValue()) {
            this.mEmailApplicationDataEncoder.encode(writer, efre.getEmailEventData().getValue(), this.mBodyPreference);
        }
        writer.writeEndTag();
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, ContactFetchResponseEvent cfre) throws IOException {
        if (!this.mType.equals(SynchronizeElementType.Response)) {
            if (this.mType.equals(SynchronizeElementType.Commands)) {
                writer.writeEndTag();
            }

            this.mType = SynchronizeElementType.Response;
            writer.writeTagWithContent(TAG_RESPONSES);
        }

        writer.writeTagWithContent(10);
        writer.writeTagWithContent(TAG_SERVER_ID, cfre.getServerId());
        writer.writeTagWithContent(TAG_STATUS, cfre.getStatus().getCode());
        // Contact ApplicationData is optional, matching the task and note fetch responses.
        if (cfre.getContactEventData().hasValue()) {
            writer.writeTagWithContent(TAG_APPLICATION_DATA);
            this.mContactApplicationDataEncoder.encode(writer, cfre.getContactEventData().getValue(), this.mBodyPreference);
            writer.writeEndTag();
        }

        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, NoteFetchResponseEvent nfre) throws IOException {
        if (!this.mType.equals(SynchronizeElementType.Response)) {
            if (this.mType.equals(SynchronizeElementType.Commands)) {
                writer.writeEndTag();
            }

            this.mType = SynchronizeElementType.Response;
            writer.writeTagWithContent(TAG_RESPONSES);
        }

        writer.writeTagWithContent(10);

        writer.writeTagWithContent(TAG_SERVER_ID, nfre.getServerId());
        writer.writeTagWithContent(TAG_STATUS, nfre.getStatus().getCode());
        // Note ApplicationData is written only when note data is present, encoded without a body
        // preference.
        if (nfre.getNoteEventData().hasValue()) {
            writer.writeTagWithContent(TAG_APPLICATION_DATA);
            this.mNoteApplicationDataEncoder.encode(writer, nfre.getNoteEventData().getValue());
            writer.writeEndTag();
        }

        writer.writeEndTag();
    }


    @Override
    public void encode(AsWriter writer, CollectionSyncEvent cse) throws IOException {
        // Reaches the Collections level before opening a new Collection: from Sync it opens
        // Collections; from Collections it closes the previous Collection; from Commands or
        // Response it closes that element and then its Collection. For example, after Add
        // commands, two end tags are written, then a new Collection opens.
        switch (this.mType) {
            case Sync:
                writer.writeTagWithContent(TAG_COLLECTIONS);
                break;
            case Collections:
                writer.writeEndTag();
                break;
            default:
                writer.writeEndTag();
                writer.writeEndTag();
        }
        // Whatever the previous state, the stream is now inside a Collection, so later commands or
        // responses nest in it.
        this.mType = SynchronizeElementType.Collections;
        // The Collection is left open after its SyncKey, CollectionId and Status, to be closed by
        // the next collection event, MoreAvailable handling or EndEvent.
        writer.writeTagWithContent(TAG_COLLECTION);
        writer.writeTagWithContent(TAG_SYNCKEY, cse.getSyncKey());
        writer.writeTagWithContent(TAG_COLLECTION_ID, cse.getCollectionId());
        writer.writeTagWithContent(TAG_STATUS, cse.getCollectionStatus().getCode());
    }

    /**
     * Reports a collection whose sync key was rejected, with sync key 0 and status InvalidSyncKey.
     * From Sync it opens Collections; inside Collections it closes the previous Collection; from
     * Commands or Responses it closes that element and its Collection. The new
     * Collection is left open, as in CollectionSyncEvent.
     */
    @Override
    public void encode(AsWriter writer, InvalidSyncKeyEvent ikse) throws IOException {
        if (this.mType.equals(SynchronizeElementType.Sync)) {
            writer.writeTagWithContent(TAG_COLLECTIONS);
        } else if (this.mType.equals(SynchronizeElementType.Collections)) {
            writer.writeEndTag();
        } else {
            writer.writeEndTag();
            writer.writeEndTag();
        }
        // Same transition as CollectionSyncEvent, so an invalid-key collection can follow any
        // other collection or the Sync start.
        this.mType = SynchronizeElementType.Collections;

        writer.writeTagWithContent(TAG_COLLECTION);
        writer.writeTagWithContent(TAG_SYNCKEY, 0);
        writer.writeTagWithContent(TAG_COLLECTION_ID, ikse.getCollectionId());
        writer.writeTagWithContent(TAG_STATUS, SyncStatus.InvalidSyncKey.getCode());
    }

    @Override
    public void encode(AsWriter writer, SyncInvalidWaitOrHeartbeatEvent sse) throws IOException {
        // Writes only a Status tag with the InvalidWaitOrHeartBeat code, at the current position
        // and without changing mType.
        writer.writeTagWithContent(TAG_STATUS, SyncStatus.InvalidWaitOrHeartBeat.getCode());
    }

    @Override
    public void encode(AsWriter writer, SyncRemoteWindowSizeCounterEvent syncRemoteWindowSizeCounterEvent) throws IOException {

    }

    /**
     * Opens Commands when it isn't the open element: from Response, Responses is closed first, and
     * from Collections, Commands opens inside the current Collection. Called repeatedly, it writes
     * nothing once Commands is open.
     */
    private void assertInCommands(AsWriter writer) throws IOException {
        if (this.mType.equals(SynchronizeElementType.Response)) {
            writer.writeEndTag();
        }

        if (!this.mType.equals(SynchronizeElementType.Commands)) {
            this.mType = SynchronizeElementType.Commands;
            writer.writeTagWithContent(TAG_COMMANDS);
        }
    }

    @Override
    public void encode(AsWriter writer, EndEvent endEvent) throws IOException {
        // Closes every element still open, using mType to count them: Sync needs one end tag,
        // Collections three (Collection, Collections, Sync), and Commands or Response four (that
        // element, Collection, Collections, Sync). mType is not reset, so another stream needs a
        // new StartEvent.
        if (this.mType.equals(SynchronizeElementType.Sync)) {
            writer.writeEndTag();
        }
        if (this.mType.equals(SynchronizeElementType.Collections)) {
            writer.writeEndTag();
            writer.writeEndTag();

            writer.writeEndTag();
        }
        if (this.mType.equals(SynchronizeElementType.Commands)) {
            writer.writeEndTag();
            writer.writeEndTag();

            writer.writeEndTag();
            writer.writeEndTag();
        }
        if (this.mType.equals(SynchronizeElementType.Response)) {
            writer.writeEndTag();
            writer.writeEndTag();

            writer.writeEndTag();
            writer.writeEndTag();
        }
    }

    /**
     * Values for mType: the innermost open element among Sync, Collections (meaning inside a
     * Collection), Commands and Responses.
     */
    private enum SynchronizeElementType {
        Collections,
        Commands,
        Response,
        Sync
    }

    private enum ClassType {
        Tasks,
        Email,
        Calendar,
        Contacts,
        SMS,
        Notes
    }

    @Override
    public void encode(AsWriter writer, FolderHierarchyChangedEvent fhce) throws IOException {
        // Writes a complete response on its own: header, Sync containing just the folder-hierarchy
        // status, then the closing tag, while mType is set to Sync.
        writer.writeHeader();
        this.mType = SynchronizeElementType.Sync;
        writer.writeTagWithContent(TAG_SYNC); // Activesync's Sync.
        writer.writeTagWithContent(TAG_STATUS, STATUS_FOLDER_HIERARCHY_REQUIRED);
        writer.writeEndTag();
    }
}
