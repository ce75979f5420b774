/*
 * Serialises one Jingle event into an XMPP iq stanza of type set. encode() writes the iq and
 * jingle wrappers from the event's sender, id, action, initiator and sid. It then writes either a
 * reason block for a terminate action or every content followed by every group. Each private
 * helper writes one element and calls the helpers for its children on the same stream writer. Most
 * optional attributes follow one rule: a value equal to the empty string is omitted, and getters
 * that are not null-checked must not return null or equals() throws NullPointerException.
 */
package com.jalretia.newchat.xmpp.encoders;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventJingle;
import com.jalretia.newchat.events.EventJingleSessionTerminate;
import com.jalretia.newchat.rtc.IceCandidate;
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

import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamWriter2;

public class EventJingleEncoder extends XmppEncoder {

    /**
     * Event to serialise; the recipient is not part of it but is passed to each encode() call.
     */
    private final EventJingle mEventJingle;

    public EventJingleEncoder(final EventJingle pEventJingle,
                              SchemaProvider pSchemaProvider) {
        super("jingle.xsd", pSchemaProvider);
        mEventJingle = pEventJingle;
    }

    @Override
    public void encode(OutputStream outputStream, SpecificAddress t) throws XMLStreamException {
        // Writer is obtained from the base class over the caller's stream, and all helpers write
        // through it.
        XMLStreamWriter2 sw = getStreamWriter(outputStream);
        sw.writeStartElement("iq");
        sw.writeAttribute("from", mEventJingle.getSender().resourceAddress());
        sw.writeAttribute("id", mEventJingle.getId().toString());
        // Addressing uses full resource addresses, with from taken from the event and to from the
        // argument.
        sw.writeAttribute("to", t.resourceAddress());
        sw.writeAttribute("type", "set");
        sw.writeStartElement("", "jingle", "urn:xmpp:jingle:1");
        sw.writeAttribute("action", mEventJingle.getAction().toString());
        sw.writeAttribute("initiator", mEventJingle.getInitiator());
        sw.writeAttribute("sid", mEventJingle.getSid());
        // A SESSION_TERMINATE event must be an EventJingleSessionTerminate, or the cast throws
        // ClassCastException. That action writes only a reason, while every other action writes
        // contents then groups, in that order.
        switch (mEventJingle.getAction()) {
            case SESSION_TERMINATE:
                encodeReason(sw, ((EventJingleSessionTerminate) mEventJingle).getReason());
                break;
            default:
                for (Content c: mEventJingle.getContents()) encodeContent(sw, c);
                for (GroupData g: mEventJingle.getGroups()) encodeGroup(sw, g);
                break;
        }
        // Closes jingle, then the next end closes iq; both must run before close() so the document
        // is complete.
        sw.writeEndElement();

        sw.writeEndElement();

        sw.close();
    }

    /**
     * Writes reason, then a child whose element name is the reason's toString() value, then a text
     * child with the human-readable wording, and closes all three in reverse order. Like every
     * helper it returns the same writer, which callers ignore.
     */
    private XMLStreamWriter2 encodeReason(XMLStreamWriter2 sw, Reason r) throws XMLStreamException {
        sw.writeStartElement("reason");
        sw.writeStartElement(r.toString());
        sw.writeStartElement("text");
        sw.writeCharacters(r.getHumanReadableReason());
        sw.writeEndElement();
        sw.writeEndElement();
        sw.writeEndElement();
        return sw;
    }
    private XMLStreamWriter2 encodeGroup(XMLStreamWriter2 sw, GroupData g) throws XMLStreamException {
        sw.writeStartElement("group");
        // An empty semantics leaves the attribute out; each listed name becomes an empty content
        // element, so a group naming two contents yields two content children.
        if (g.getSemantics().equals("") == false) sw.writeAttribute("semantics", g.getSemantics());
        for(String toCg: g.getContents()) {
            sw.writeStartElement("content");
            sw.writeAttribute("name", toCg);
            sw.writeEndElement();
        }
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeContent(XMLStreamWriter2 sw, Content content) throws XMLStreamException {
        sw.writeStartElement("content");
        if (content.getCreator().equals("") == false) sw.writeAttribute("creator", content.getCreator());
        if (content.getName().equals("") == false) sw.writeAttribute("name", content.getName());
        // Only senders is null-checked here; creator and name must be non-null. Description is
        // always written before transport.
        if (content.getSenders() != null && content.getSenders().equals("") == false) sw.writeAttribute("senders", content.getSenders());
        encodeContentDescription(sw, content.getDescription());
        encodeContentTransport(sw, content.getTransport());
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeContentTransport(XMLStreamWriter2 sw, ContentTransport ct) throws XMLStreamException {
        // Transport is always in the ICE-UDP namespace. Its type is written under the attribute
        // name transType, and children go out as candidates, then fingerprints, then sctp entries.
        sw.writeStartElement("", "transport", "urn:xmpp:jingle:transports:ice-udp:1");
        if (ct.getType().equals("") == false) sw.writeAttribute("transType", ct.getType());
        if (ct.getPwd().equals("") == false) sw.writeAttribute("pwd", ct.getPwd());
        if (ct.getUfrag().equals("") == false) sw.writeAttribute("ufrag", ct.getUfrag());
        for(IceCandidate c: ct.getCandidates()) encodeIceCandidate(sw,c);
        for (Fingerprint f: ct.getFingerprints()) encodeFingerprint(sw,f);
        for(Sctp s: ct.getScpts()) encodeSctp(sw,s);
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeSctp(XMLStreamWriter2 sw, Sctp sctp) throws XMLStreamException {
        sw.writeStartElement("sctp");
        // Number, protocol and streams are each written only when non-empty and must be non-null.
        if (sctp.getNumber().equals("") == false) sw.writeAttribute("number", sctp.getNumber());
        if (sctp.getProtocol().equals("") == false) sw.writeAttribute("protocol", sctp.getProtocol());
        if (sctp.getStreams().equals("") == false) sw.writeAttribute("streams", sctp.getStreams());
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeFingerprint(XMLStreamWriter2 sw, Fingerprint f) throws XMLStreamException {
        sw.writeStartElement("fingerprint");
        if (f.getHash().equals("") == false) sw.writeAttribute("hash", f.getHash());
        if (f.getValue().equals("") == false) sw.writeAttribute("value", f.getValue());
        if (f.getSetup().equals("") == false) sw.writeAttribute("setup", f.getSetup());
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeIceCandidate(XMLStreamWriter2 sw, IceCandidate c) throws XMLStreamException {
        sw.writeStartElement("candidate");
        // Each candidate field is written only when non-empty. Protocol, rel-addr, rel-port and
        // tcp-type may also be null, while the other getters must return non-null strings. The
        // candidate types value is written under the attribute name type.
        if (c.getComponentId().equals("") == false) sw.writeAttribute("component", c.getComponentId());
        if (c.getFoundation().equals("") == false) sw.writeAttribute("foundation", c.getFoundation());
        if (c.getGeneration().equals("") == false)sw.writeAttribute("generation", c.getGeneration());
        if (c.getId().equals("") == false)sw.writeAttribute("id", c.getId());
        if (c.getIp().equals("") == false)sw.writeAttribute("ip", c.getIp());
        if (c.getNetwork().equals("") == false)sw.writeAttribute("network", c.getNetwork());
        if (c.getPort().equals("") == false)sw.writeAttribute("port", c.getPort());
        if (c.getPriority().equals("") == false)sw.writeAttribute("priority", c.getPriority());
        if (c.getProtocol() != null && c.getProtocol().equals("") == false)sw.writeAttribute("protocol", c.getProtocol());
        if (c.getRelAddr() != null && c.getRelAddr().equals("") == false)sw.writeAttribute("rel-addr", c.getRelAddr());
        if (c.getRelPort() != null && c.getRelPort().equals("") == false)sw.writeAttribute("rel-port", c.getRelPort());
        if (c.getCandidateTypes().equals("") == false)sw.writeAttribute("type", c.getCandidateTypes());
        if (c.getTcpType() != null && c.getTcpType().equals("") == false)sw.writeAttribute("tcp-type", c.getTcpType());
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeContentDescription(XMLStreamWriter2 sw, ContentDescription cd) throws XMLStreamException {
        ArrayList<ContentDescriptionPayload> contentDescriptionPayloads = cd.getPayloads();
        // getType() must be non-null here, since equals is called on it before the empty check
        // below.
        boolean isDataChannel = cd.getType().equals("datachannel");

        // A description with no payloads that is not a data channel becomes an empty element in
        // the stub namespace. A data channel goes to the RTP branch even with zero payloads, as
        // does any description with at least one payload.
        if(contentDescriptionPayloads.isEmpty() && !isDataChannel){
            sw.writeStartElement("", "description", "urn:xmpp:jingle:apps:stub:0");
            sw.writeEndElement();
        } else {
            sw.writeStartElement("", "description", "urn:xmpp:jingle:apps:rtp:1");
            if (cd.getMedia().equals("") == false) sw.writeAttribute("media", cd.getMedia());
            if (cd.getType().equals("") == false) sw.writeAttribute("descType", cd.getType());
            if (cd.getSsrc().equals("") == false) sw.writeAttribute("ssrc", cd.getSsrc());

            String mux = cd.getMux();
            // Mux is skipped for data channels and when null. Otherwise it is normalised, so true,
            // TRUE or True give TRUE, and any other text, such as yes or an empty string, gives
            // FALSE.
            if(!isDataChannel && mux!=null){
                boolean muxEnabled = mux.equals("true") || mux.equals("TRUE") || mux.equals("True");
                sw.writeAttribute("mux", muxEnabled ? "TRUE" : "FALSE");
            }

            // Children are written in a fixed order: payload types, header extensions, feedbacks,
            // encryptions, a sourceGroups wrapper, then sources.
            for(ContentDescriptionPayload cdp: contentDescriptionPayloads) encodeContentDescriptionPayload(sw, cdp);
            for(HeaderExtension he: cd.getHeaderExtensions()) encodeHeaderExtension(sw,he);
            for(Feedback f: cd.getFeedbacks()) encodeFeedBack(sw,f);
            for(Encryption e: cd.getEncryptions()) encodeEncryption(sw, e);
            // The sourceGroups wrapper is written even when there are no groups, giving an empty
            // element.
            sw.writeStartElement("sourceGroups");
            for(SourceGroup sg: cd.getSourceGrups()) encodeSourceGroup(sw,sg);
            sw.writeEndElement();
            for(Source s: cd.getSources()) encodeSource(sw,s);
            sw.writeEndElement();
        }
        return sw;
    }

    private XMLStreamWriter2 encodeSource(XMLStreamWriter2 sw, Source source) throws XMLStreamException {
        sw.writeStartElement("source");
        if(source.getSsrc().equals("") == false) sw.writeAttribute("ssrc",source.getSsrc());
        for(Parameter p: source.getParameters()) encodeParameter(sw, p);
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeSourceGroup(XMLStreamWriter2 sw, SourceGroup sourceGroup) throws XMLStreamException {
        // Each source group is written as a source element holding its semantics and one
        // source-name child per listed source, whose text is the source string.
        sw.writeStartElement("source");
        if (sourceGroup.getSemantics().equals("") == false) sw.writeAttribute("semantics", sourceGroup.getSemantics());
        for(String s: sourceGroup.getSources()) {
            sw.writeStartElement("source-name");
            sw.writeCharacters(s);
            sw.writeEndElement();
        }
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeHeaderExtension(XMLStreamWriter2 sw,HeaderExtension he) throws XMLStreamException {
        sw.writeStartElement("headerExtension");
        // Id, senders and uri must be non-null; empty values are left out.
        if(he.getId().equals("") == false)sw.writeAttribute("id", he.getId());
        if(he.getSenders().equals("") == false)sw.writeAttribute("senders", he.getSenders());
        if (he.getUri().equals("") == false) sw.writeAttribute("uri", he.getUri());
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeEncryption(XMLStreamWriter2 sw,Encryption e) throws XMLStreamException {
        sw.writeStartElement("encryption");
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeContentDescriptionPayload(XMLStreamWriter2 sw,ContentDescriptionPayload cdp) throws XMLStreamException {
        sw.writeStartElement("payload-type");
        // A payload type carries its parameters before its feedbacks, both nested inside
        // payload-type.
        if(cdp.getId().equals("") == false) sw.writeAttribute("id", cdp.getId());
        if(cdp.getName().equals("") == false) sw.writeAttribute("name", cdp.getName());
        if(cdp.getClockrate().equals("") == false) sw.writeAttribute("clockrate", cdp.getClockrate());
        if(cdp.getChannels().equals("") == false) sw.writeAttribute("channels", cdp.getChannels());
        for(Parameter p: cdp.getParameters()) encodeParameter(sw,p);
        for(Feedback f: cdp.getFeedbacks()) encodeFeedBack(sw,f);
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeFeedBack(XMLStreamWriter2 sw, Feedback f) throws XMLStreamException {
        sw.writeStartElement("feedback");
        // Feedback entries can nest parameters; the same encodeFeedBack serves both
        // description-level and payload-level feedback.
        if(f.getId().equals("") == false) sw.writeAttribute("id", f.getId());
        if(f.getType().equals("") == false) sw.writeAttribute("type", f.getType());
        if(f.getSubtype().equals("") == false) sw.writeAttribute("subtype", f.getSubtype());
        for(Parameter p: f.getParameters()) encodeParameter(sw,p);
        sw.writeEndElement();
        return sw;
    }

    private XMLStreamWriter2 encodeParameter(XMLStreamWriter2 sw, Parameter p) throws XMLStreamException {
        sw.writeStartElement("parameter");
        // A parameter with both key and value empty still produces an empty parameter element.
        if (p.getKey().equals("") == false) sw.writeAttribute("key", p.getKey());
        if (p.getValue().equals("") == false) sw.writeAttribute("value", p.getValue());
        sw.writeEndElement();
        return sw;
    }

}
