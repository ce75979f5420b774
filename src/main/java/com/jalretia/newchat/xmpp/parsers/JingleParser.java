/*
 * Reads a Jingle IQ stanza with a StAX pull reader and keeps the results in fields that callers
 * read back through getters. parse takes the addressing attributes from the first start element
 * and then hands the same reader to parseJingleTag, which dispatches each recognized child element
 * to a helper that builds one value object. All the helpers share one cursor: looping helpers
 * advance it up to their own end tag before returning, while attribute-only helpers leave it on
 * their start tag so that their children and end tag pass back through the caller's loop. Missing
 * attributes become empty strings through emptyStringWhenNull, which the superclass supplies along
 * with the reader.
 */
package com.jalretia.newchat.xmpp.parsers;

import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.rtc.IceCandidate;
import com.jalretia.newchat.xmpp.jingle.Action;
import com.jalretia.newchat.xmpp.jingle.Content;
import com.jalretia.newchat.xmpp.jingle.ContentDescription;
import com.jalretia.newchat.xmpp.jingle.ContentDescriptionPayload;
import com.jalretia.newchat.xmpp.jingle.ContentTransport;
import com.jalretia.newchat.xmpp.jingle.Encryption;
import com.jalretia.newchat.xmpp.jingle.Feedback;
import com.jalretia.newchat.xmpp.jingle.Fingerprint;
import com.jalretia.newchat.xmpp.jingle.GroupData;
import com.jalretia.newchat.xmpp.jingle.HeaderExtension;
import com.jalretia.newchat.xmpp.jingle.Parameter;
import com.jalretia.newchat.xmpp.jingle.Reason;
import com.jalretia.newchat.xmpp.jingle.Sctp;
import com.jalretia.newchat.xmpp.jingle.Source;
import com.jalretia.newchat.xmpp.jingle.SourceGroup;
import com.jalretia.newchat.xmpp.xml.SchemaProvider;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamReader2;

public class JingleParser extends XmppParser {

    /**
     * Set by parse from the first element's attribute, lowercased and empty when absent (mTo and
     * mIqType likewise); null until parse runs.
     */
    private String mFrom;
    private String mTo;
    private String mIqType;
    /**
     * Filled from the jingle element's attributes in parseJingleTag; these stay null if no jingle
     * element is reached.
     */
    private Action mAction;
    private String mInitiator;
    /**
     * One entry per content element that parseJingleTag reaches, in document order; nothing clears
     * this list, so a second parse call on the same instance appends to it.
     */
    private final ArrayList<Content> mContents = new ArrayList<>();
    /**
     * Content elements nested inside a group are consumed by parseGroupData and never reach
     * mContents.
     */
    private ArrayList<GroupData> mGroupsData = new ArrayList<>();
    private String mSid;
    /**
     * Taken from the root id attribute, or a fresh random id when that attribute is missing or
     * empty.
     */
    private EventId mEventId;
    /**
     * Holds the last reason element seen; null when the stanza has none.
     */
    private Reason mReason;

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public String getIqType() {
        return mIqType;
    }

    public Action getAction() {
        return mAction;
    }

    public String getInitiator() {
        return mInitiator;
    }

    /**
     * Returns the parser's own list rather than a copy, so caller changes show up in later reads.
     */
    public ArrayList<Content> getContents() {
        return mContents;
    }

    public JingleParser(final InputStream xmlInputStream, final SchemaProvider schemaProvider) {
        // The schema file name is handed to the superclass together with the stream and provider
        // that it uses to build the reader.
        super("jingle.xsd", xmlInputStream, schemaProvider);
    }

    @Override
    public void parse() throws XMLStreamException {
        XMLStreamReader2 sr = getStreamReader();

        while (sr.hasNext()) {

            // Events before the first start element, such as the document start or comments, fall
            // through the switch and are skipped.
            sr.next();
            switch (sr.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    // Only from, to and type are lowercased; the id attribute keeps its case.
                    mFrom = emptyStringWhenNull(sr.getAttributeValue(null, "from")).toLowerCase();
                    mTo = emptyStringWhenNull(sr.getAttributeValue(null, "to")).toLowerCase();
                    mIqType = emptyStringWhenNull(sr.getAttributeValue(null, "type")).toLowerCase();
                    // Treats an id of "" the same as a missing one, since emptyStringWhenNull maps
                    // both to the empty string.
                    if(emptyStringWhenNull(sr.getAttributeValue(null, "id"))
                            .equals("")) {
                        mEventId = EventId.randomUUID();
                    } else {
                        mEventId = EventId.fromString(emptyStringWhenNull(sr.getAttributeValue(null, "id")));
                    }
                    parseJingleTag(sr);
                    // Returns after the first start element, so everything after the closing
                    // jingle tag is never read.
                    return;
            }

        }
    }

    /**
     * Walks events until the closing jingle tag. The checks are separate ifs rather than else-ifs,
     * but after a helper returns the reader sits on that helper's end tag, whose name matches none
     * of the later checks. This means each element is handled at most once per event.
     */
    private void parseJingleTag(XMLStreamReader2 sr) throws XMLStreamException {
        while (sr.hasNext()) {

            sr.next();
            switch (sr.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    if(sr.getLocalName().equals("jingle")) {
                        // Unlike the other attributes, action is passed to Action.fromString
                        // without the null-to-empty mapping.
                        mAction = Action.fromString(sr.getAttributeValue(null, "action"));
                        mInitiator = emptyStringWhenNull(sr.getAttributeValue(null, "initiator"));
                        mSid = emptyStringWhenNull(sr.getAttributeValue(null, "sid"));
                    }

                    if(sr.getLocalName().equals("content"))
                        mContents.add(parseContent(sr));

                    // If several reason elements appear, each one overwrites mReason, so the last
                    // one wins.
                    if(sr.getLocalName().equals("reason")) {
                        mReason = parseReason(sr);
                    }

                    if(sr.getLocalName().equals("group")) {
                        mGroupsData.add(parseGroupData(sr));
                    }

                    break;

                case XMLStreamConstants.END_ELEMENT:
                    // Returns on the closing jingle tag; if the stream ends first, the loop exits
                    // through hasNext instead.
                    if(sr.getLocalName().equals("jingle"))
                        return;
            }

        }
    }

    /**
     * Collects the reason element's children up to its closing tag. For example, a reason holding
     * a busy element and a text element reading "in a call" gives reasonTag "busy" and textString
     * "in a call". The condition element's end tag is ignored by the switch.
     */
    private Reason parseReason(XMLStreamReader2 sr) throws XMLStreamException {
        String reasonTag = "";
        String textString = "";

        while (sr.hasNext()) {
            sr.next();

            switch (sr.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    // the <text> child carries the readable explanation, any other child names the reason
                    if(sr.getLocalName().equals("text")) {
                        // getElementText consumes through the closing text tag, so that end event
                        // never reaches the switch below.
                        textString = sr.getElementText();
                        break;
                    }
                    // The last non-text child wins if there are several.
                    reasonTag = sr.getLocalName();
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    if(sr.getLocalName().equals("reason")) {
                        Reason reason = Reason.fromString(reasonTag);
                        reason.setHumanReadableReason(textString);
                        return reason;
                    }
                    break;
            }
        }
        // Reached only when the stream runs out before the closing reason tag, and builds the
        // reason from whatever was collected so far.
        Reason reason = Reason.fromString(reasonTag);
        reason.setHumanReadableReason(textString);
        return reason;
    }

    /**
     * A group holding two content children named audio and video with semantics BUNDLE yields
     * GroupData("BUNDLE", [audio, video]). Consuming through the closing group tag keeps those
     * content children away from parseJingleTag's content branch.
     */
    private GroupData parseGroupData(XMLStreamReader2 sr) throws XMLStreamException {
        String semantics = emptyStringWhenNull(sr.getAttributeValue(null, "semantics"));
        ArrayList<String> contents = new ArrayList<>();

        while (sr.hasNext()) {
            sr.next();

            switch (sr.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    if(sr.getLocalName().equals("content"))
                        contents.add(sr.getAttributeValue(null, "name"));
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    if(sr.getLocalName().equals("group"))
                        return new GroupData(semantics, contents);
                    break;
            }
        }
        return new GroupData(semantics, contents);
    }

    /**
     * Builds one content from its attributes and then fills in the description and transport from
     * its children, stopping at the closing content tag.
     */
    private Content parseContent (XMLStreamReader2 sr) throws XMLStreamException {
        String creator = emptyStringWhenNull(sr.getAttributeValue(null, "creator"));
        String name = emptyStringWhenNull(sr.getAttributeValue(null, "name"));
        String senders = emptyStringWhenNull(sr.getAttributeValue(null, "senders"));
        Content content = new Content(creator, name, senders);

        while (sr.hasNext()) {

            sr.next();
            switch (sr.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    if(sr.getLocalName().equals("description"))
                        content.setDescription(parseDescription(sr));

                    if(sr.getLocalName().equals("transport"))
                        content.setTransport(parseTransport(sr));
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    if(sr.getLocalName().equals("content"))
                        return content;
            }

        }
        return content;
    }

    /**
     * Dispatches each recognized child of the description element to its helper until the closing
     * description tag. Feedback, header extensions and encryption are read from attributes only,
     * so their end tags pass harmlessly through this loop.
     */
    private ContentDescription parseDescription(XMLStreamReader2 sr) throws XMLStreamException {
        ContentDescription description = new ContentDescription(
                emptyStringWhenNull(sr.getAttributeValue(null, "media")),
                emptyStringWhenNull(sr.getAttributeValue(null, "descType")),
                emptyStringWhenNull(sr.getAttributeValue(null, "mux")),
                emptyStringWhenNull(sr.getAttributeValue(null, "ssrc")));

        while (sr.hasNext()) {
            sr.next();
            switch (sr.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    if(sr.getLocalName().equals("payload-type"))
                        description.addPayload(parsePayload(sr));

                    if(sr.getLocalName().equals("headerExtension"))
                        description.addHeaderExtension(parseHeaderExtension(sr));

                    if(sr.getLocalName().equals("feedback")) {
                        description.addFeedback(parseFeedback(sr));
                    }

                    if(sr.getLocalName().equals("encryption"))
                        description.addEncryption(parseEncryption(sr));

                    if(sr.getLocalName().equals("sourceGroups")) {
                        // parseSourceGroups consumes through the closing sourceGroups tag, so
                        // source elements inside it go to parseSourceGroup and never reach the
                        // source branch below.
                        parseSourceGroups(sr, description);
                    }

                    // Only source elements outside sourceGroups arrive here.
                    if(sr.getLocalName().equals("source"))
                        description.addSource(parseSource(sr));
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    if(sr.getLocalName().equals("description"))
                        return description;
            }
        }
        return description;
    }

    private Encryption parseEncryption(XMLStreamReader2 sr) throws XMLStreamException {
        return new Encryption();
    }

    /**
     * Adds one source group for each source child of a sourceGroups element, returning on the
     * closing sourceGroups tag.
     */
    private void parseSourceGroups(XMLStreamReader2 sr, ContentDescription description) throws XMLStreamException {

        while (sr.hasNext()) {
            sr.next();
            switch (sr.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    if(sr.getLocalName().equals("source"))
                        description.addSourceGrup(parseSourceGroup(sr));
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    if(sr.getLocalName().equals("sourceGroups"))
                        return;
            }
        }
    }

    /**
     * Here a source element is a group entry whose source-name children carry the member names as
     * text, collected in order until the closing source tag.
     */
    private SourceGroup parseSourceGroup(XMLStreamReader2 sr) throws XMLStreamException {
        SourceGroup sourceGroup = new SourceGroup(emptyStringWhenNull(sr.getAttributeValue(null, "semantics")));
        while (sr.hasNext()) {
            sr.next();
            switch (sr.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    if(sr.getLocalName().equals("source-name"))
                        sourceGroup.addSource(sr.getElementText());
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    if(sr.getLocalName().equals("source"))
                        return sourceGroup;
            }
        }

        return sourceGroup;
    }


    private HeaderExtension parseHeaderExtension(XMLStreamReader2 sr) throws XMLStreamException {
        return new HeaderExtension(emptyStringWhenNull(sr.getAttributeValue(null, "id")),
                emptyStringWhenNull(sr.getAttributeValue(null, "senders")),
                emptyStringWhenNull(sr.getAttributeValue(null, "uri")));
    }

    /**
     * Reads the ssrc attribute and any parameter children, stopping at the closing source tag. The
     * parameter end tags are ignored because their name is not "source".
     */
    private Source parseSource(XMLStreamReader2 sr) throws XMLStreamException {
        Source source = new Source(emptyStringWhenNull(sr.getAttributeValue(null, "ssrc")));
        while (sr.hasNext()) {
            sr.next();
            switch (sr.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    if(sr.getLocalName().equals("parameter"))
                        source.addParameter(parseParameter(sr));
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    if(sr.getLocalName().equals("source"))
                        return source;
            }
        }
        return source;
    }

    /**
     * The four attributes stay strings here; no numeric parsing of clockrate or channels happens
     * in this method.
     */
    private ContentDescriptionPayload parsePayload(XMLStreamReader2 sr) throws XMLStreamException {
        ContentDescriptionPayload payload = new ContentDescriptionPayload(emptyStringWhenNull(sr.getAttributeValue(null, "id")),
                emptyStringWhenNull(sr.getAttributeValue(null, "name")),
                emptyStringWhenNull(sr.getAttributeValue(null, "clockrate")),
                emptyStringWhenNull(sr.getAttributeValue(null, "channels")));
        while (sr.hasNext()) {
            sr.next();

            switch (sr.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    if(sr.getLocalName().equals("parameter"))
                        payload.addParameter(parseParameter(sr));

                    if(sr.getLocalName().equals("feedback"))
                        payload.addFeedback(parseFeedback(sr));
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    // Stops only at the closing payload-type tag; parameter and feedback end tags
                    // fall through because they are handled as attribute-only reads.
                    if(sr.getLocalName().equals("payload-type"))
                        return payload;
            }
        }
        return payload;
    }

    private Feedback parseFeedback(XMLStreamReader2 sr) throws XMLStreamException {
        return new Feedback(emptyStringWhenNull(sr.getAttributeValue(null, "id")),
                emptyStringWhenNull(sr.getAttributeValue(null, "type")),
                emptyStringWhenNull(sr.getAttributeValue(null, "subtype")));
    }

    /**
     * Reads key and value only and leaves the cursor on the parameter start tag for the caller's
     * loop.
     */
    private Parameter parseParameter(XMLStreamReader2 sr) throws XMLStreamException {
        return new Parameter(emptyStringWhenNull(sr.getAttributeValue(null, "key")),
                emptyStringWhenNull(sr.getAttributeValue(null, "value")));
    }

    /**
     * Reads the ICE credentials and type from attributes, then collects candidate, fingerprint and
     * sctp children until the closing transport tag.
     */
    private ContentTransport parseTransport (XMLStreamReader2 sr) throws XMLStreamException {
        ContentTransport transport = new ContentTransport(emptyStringWhenNull(sr.getAttributeValue(null, "pwd")),
                emptyStringWhenNull(sr.getAttributeValue(null, "ufrag")),
                emptyStringWhenNull(sr.getAttributeValue(null, "transType")));

        while (sr.hasNext()) {

            sr.next();
            switch (sr.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    if(sr.getLocalName().equals("candidate"))
                        transport.addCandidate(parseCandidate(sr));

                    if(sr.getLocalName().equals("fingerprint")) {
                        transport.addFingerprint(parseFingerprint(sr));
                    }

                    if(sr.getLocalName().equals("sctp")) {
                        transport.addSctp(parseScpt(sr));
                    }
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    if(sr.getLocalName().equals("transport"))
                        return transport;
            }

        }
        return transport;
    }

    private IceCandidate parseCandidate (XMLStreamReader2 sr) throws XMLStreamException {
        // All 13 attributes are passed positionally as strings, so their order here must match the
        // IceCandidate constructor's parameter order; priority and port are not converted here.
        return new IceCandidate(emptyStringWhenNull(sr.getAttributeValue(null, "id")),
                emptyStringWhenNull(sr.getAttributeValue(null, "foundation")),
                emptyStringWhenNull(sr.getAttributeValue(null, "component")),
                emptyStringWhenNull(sr.getAttributeValue(null, "protocol")),
                emptyStringWhenNull(sr.getAttributeValue(null, "priority")),
                emptyStringWhenNull(sr.getAttributeValue(null, "ip")),
                emptyStringWhenNull(sr.getAttributeValue(null, "network")),
                emptyStringWhenNull(sr.getAttributeValue(null, "port")),
                emptyStringWhenNull(sr.getAttributeValue(null, "type")),
                emptyStringWhenNull(sr.getAttributeValue(null, "rel-addr")),
                emptyStringWhenNull(sr.getAttributeValue(null, "rel-port")),
                emptyStringWhenNull(sr.getAttributeValue(null, "generation")),
                emptyStringWhenNull(sr.getAttributeValue(null, "tcp-type")));
    }

    private Fingerprint parseFingerprint(XMLStreamReader2 sr) throws XMLStreamException {
        return new Fingerprint(emptyStringWhenNull(sr.getAttributeValue(null, "hash")),
                emptyStringWhenNull(sr.getAttributeValue(null, "value")),
                emptyStringWhenNull(sr.getAttributeValue(null, "setup")));
    }

    /**
     * Reads number, protocol and streams as strings; like the other attribute-only helpers, it
     * leaves the cursor on the sctp start tag.
     */
    private Sctp parseScpt(XMLStreamReader2 sr) throws XMLStreamException {
        return new Sctp(emptyStringWhenNull(sr.getAttributeValue(null, "number")),
                emptyStringWhenNull(sr.getAttributeValue(null, "protocol")),
                emptyStringWhenNull(sr.getAttributeValue(null, "streams")));
    }

    public String getSid() {
        return mSid;
    }

    public EventId getEventId() {
        return mEventId;
    }

    public ArrayList<GroupData> getGroups() {
        // Returns the live group list, which parseJingleTag fills in document order.
        return mGroupsData;
    }

    public Reason getReason() {
        return mReason;
    }
}
